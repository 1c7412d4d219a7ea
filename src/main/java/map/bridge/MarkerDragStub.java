/*
 * Receiving side of MarkerDragListener: the transaction code picks the drag stage, and the marker
 * binder is wrapped through ConfirmDialogStub.asInterface.
 */
package map.bridge;

import android.os.Parcel;

import internal.BinderStub;
import internal.ConfirmDialogStub;

public abstract class MarkerDragStub
  extends BinderStub
  implements MarkerDragListener
{
  public MarkerDragStub()
  {
    super("com.google.android.gms.maps.internal.IOnMarkerDragListener");
  }

  @Override
  protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int parcel3)
  {
    // Codes do not follow declaration order: 1 is start, 2 is end and 3 is drag; any other code
    // returns false before a reply is written.
    switch (i)
    {
    default:
      return false;
    case 3:
      onMarkerDrag(ConfirmDialogStub.asInterface(parcel.readStrongBinder()));
      break;
    case 2:
      onMarkerDragEnd(ConfirmDialogStub.asInterface(parcel.readStrongBinder()));
      break;
    case 1:
      onMarkerDragStart(ConfirmDialogStub.asInterface(parcel.readStrongBinder()));
    }

    parcel2.writeNoException();
    return true;
  }
}
