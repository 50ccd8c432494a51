package com.rennevia.widgets.weather.forecast.base;

/**
 * A screen driven by a BasePresenter.
 */
public interface MvpView {
}
