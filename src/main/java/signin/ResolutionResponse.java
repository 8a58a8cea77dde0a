/*
 * Parcelable reply holding a version, a ConnectionResult and a BufferedOutput resolution, written
 * under field ids 1 to 3 and rebuilt by ResolutionResponseCreator through the package-private
 * three-argument constructor.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.service.BufferedOutput;
import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;
import signature.ConnectionResult;

public final class ResolutionResponse extends AbstractSafeParcelable{
    private final int version;
    private final ConnectionResult connectionResult;
    private final BufferedOutput resolution;
    public static final Parcelable.Creator<ResolutionResponse> CREATOR = new ResolutionResponseCreator();
    /**
     * The int argument is not read; the object ends up with version 1, a ConnectionResult built
     * from code 8 and null, and a null resolution.
     */
    public ResolutionResponse(int i)
    {
        this(new ConnectionResult(8, null), null);
    }

    ResolutionResponse(int i, ConnectionResult connectionResult1, BufferedOutput resolution1)
    {
        version = i;
        connectionResult = connectionResult1;
        resolution = resolution1;
    }

    // The resolution argument is not stored; version 1 is always used.
    private ResolutionResponse(ConnectionResult connectionResult1, BufferedOutput resolution1)
    {
        this(1, connectionResult1, null);
    }

    public final ConnectionResult getConnectionResult()
    {
        return connectionResult;
    }

    public final BufferedOutput getResolution()
    {
        return resolution;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i)
    {
        int j = SafeParcelWriter.beginObjectHeader(parcel);
        // The ids here must match ResolutionResponseCreator, which maps id 1 to the version, 2 to
        // the ConnectionResult and 3 to the resolution.
        SafeParcelWriter.writeInt(parcel, 1, version);
        SafeParcelWriter.writeParcelable(parcel, 2, connectionResult, i, false);
        SafeParcelWriter.writeParcelable(parcel, 3, resolution, i, false);
        SafeParcelWriter.finishObjectHeader(parcel, j);
    }


}
