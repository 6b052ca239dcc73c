package com.nornera.android.location;

import android.support.annotation.Nullable;

import com.nornera.android.core.private_.RequestHandle;
import com.nornera.android.core.private_.ResultCallback;
import com.nornera.android.location.geofencing.GeofenceRequest;
import com.nornera.android.location.geofencing.GeofenceResponse;
import com.nornera.android.location.models.SerializableAddress;
import com.nornera.android.location.private_.Visit;
import com.nornera.android.location.private_.VisitResult;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/** @hide */
public interface LocationService
{

    /**
     * Sends the collected visits.
     *
     * @param data     The visits to be sent.
     * @param callback Receives the result of the request.
     */
    public void sendVisits(Collection<Visit> data, ResultCallback<Set<VisitResult>> callback);

    /**
     * Sends a single visit
     *
     * @param visit    the visit to be sent
     * @param callback Receives the result of the request.
     */
    public void sendVisit(Visit visit, ResultCallback<VisitResult> callback);

    /**
     * Fetches location data.
     */
    public void fetchLocationData(ResultCallback<byte[]> callback);


    /**
     * Sends a request for each given url.
     */
    public List<RequestHandle> registerUrls(Collection<String> urls, ResultCallback<Void> callback);

    /**
     * Retrieves the address for the given location.
     *
     * @param latitude  Location's latitude.
     * @param longitude Location's longitude.
     * @return The address for the location.
     */
    public @Nullable
    SerializableAddress getAddress(double latitude, double longitude);

    /**
     * Registers the {@link GeofenceRequest}.
     *
     * @param data     The geofence data.
     * @param callback Receives the result of the request.
     */
    void registerGeofence(GeofenceRequest data, ResultCallback<GeofenceResponse> callback);

}
