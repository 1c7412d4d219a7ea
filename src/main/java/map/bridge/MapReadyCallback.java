/*
 * Binder callback interface that hands over a MapDelegate for the map.
 */
package map.bridge;

import android.os.IInterface;

public abstract interface MapReadyCallback
  extends IInterface
{
  public abstract void onMapReady(MapDelegate iMapDelegate);
}
