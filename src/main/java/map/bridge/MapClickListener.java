/*
 * Binder callback interface reporting the map coordinate of a tap.
 */
package map.bridge;

import android.os.IInterface;

import com.google.android.gms.maps.model.LatLng;

public abstract interface MapClickListener
  extends IInterface
{
  public abstract void onMapClick(LatLng paramLatLng);
}
