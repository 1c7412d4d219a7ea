/*
 * Binder callback interface reporting the map coordinate of a long press.
 */
package map.bridge;

import android.os.IInterface;

import com.google.android.gms.maps.model.LatLng;

public abstract interface MapLongClickListener
  extends IInterface
{
  public abstract void onMapLongClick(LatLng paramLatLng);
}
