/*
 * Binder callback interface for the three stages of dragging a marker, each receiving the marker
 * as a ConfirmDialog.
 */
package map.bridge;

import android.os.IInterface;

import internal.ConfirmDialog;

public abstract interface MarkerDragListener
  extends IInterface
{
  public abstract void onMarkerDragStart(ConfirmDialog paramIMarkerDelegate);

  public abstract void onMarkerDrag(ConfirmDialog paramIMarkerDelegate);

  public abstract void onMarkerDragEnd(ConfirmDialog paramIMarkerDelegate);
}
