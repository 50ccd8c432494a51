// Stand-in for Play services: the type of an API a client is built with (the stand-in client serves all alike).
package com.google.android.gms.common.api;

public final class Api {
}
