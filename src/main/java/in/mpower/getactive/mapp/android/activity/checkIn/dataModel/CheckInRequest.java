/*
 * The request body for a QR check-in, sent through PostData. The coordinates and accuracy are
 * boxed types, so they stay null when no location is given.
 */
package in.mpower.getactive.mapp.android.activity.checkIn.dataModel;

import android.location.Location;

public class CheckInRequest {

    private String qrCode;


    private Double longitude;


    private Double latitude;

    private Float accuracy;

    public CheckInRequest(String qrCode, Location location) {
        this.qrCode = qrCode;

        // Without a location, only the QR code is set.
        if (location == null){
            return;
        }

        this.longitude = location.getLongitude();
        this.latitude = location.getLatitude();
        this.accuracy = location.getAccuracy();

    }
}
