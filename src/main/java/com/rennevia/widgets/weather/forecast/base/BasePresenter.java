/*
 * Keeps a single screen reference per presenter. attachView overwrites any earlier reference
 * without checking it, and subclasses read the current one through getView.
 */
package com.rennevia.widgets.weather.forecast.base;

/**
 * Holds the screen a presenter drives between attachView and detachView; getView is null
 * outside that span.
 */
public class BasePresenter<V extends MvpView> {

    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public V getView() {
        return view;
    }
}
