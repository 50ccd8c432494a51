// Stand-in for Play services location: hears the fixes of a fused location request.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
