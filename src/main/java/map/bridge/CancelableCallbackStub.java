/*
 * Receiving side of CancelableCallback: incoming Binder transactions are mapped to onFinish or
 * onCancel, which subclasses implement.
 */
package map.bridge;

import android.os.Parcel;

import internal.BinderStub;

public abstract class CancelableCallbackStub
  extends BinderStub
  implements CancelableCallback
{
  public CancelableCallbackStub()
  {
    super("com.google.android.gms.maps.internal.ICancelableCallback");
  }

  @Override
  protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int parcel3)
  {
    // Code 1 calls onFinish and code 2 calls onCancel; any other code returns false without
    // writing a reply.
    if (i != 1) {
      if (i != 2)
        return false;
      onCancel();
    }
    else
    {
      onFinish();
    }
    parcel2.writeNoException();
    return true;
  }
}
