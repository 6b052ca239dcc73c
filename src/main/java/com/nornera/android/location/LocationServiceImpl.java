/*
 * Implements the location network service by wrapping each operation in a request task that
 * RequestExecutor runs. Each task builds its HttpRequest in buildRequest, passes it to the
 * optional RequestSender when that sender is enabled, parses the response bytes into the
 * callback's result type, and reports every finished request to the event tracker. Before
 * execution, each task's network flag is set from the current SDK config, falling back to the
 * config default when none is loaded. Address lookups bypass the network layer; they go through a
 * cache keyed by coordinates and backed by the platform resolver.
 */
package com.nornera.android.location;

import android.content.Context;
import android.location.Address;
import android.support.annotation.Nullable;

import com.nornera.android.core.SdkCore;
import com.nornera.android.core.log.ErrorReporter;
import com.nornera.android.core.log.LogHelper;
import com.nornera.android.core.private_.Connectivity;
import com.nornera.android.core.private_.DefaultRequestTask;
import com.nornera.android.core.private_.FormHttpRequest;
import com.nornera.android.core.private_.HttpRequest;
import com.nornera.android.core.private_.Json;
import com.nornera.android.core.private_.NetworkClient;
import com.nornera.android.core.private_.NetworkUnavailableException;
import com.nornera.android.core.private_.RequestExecutor;
import com.nornera.android.core.private_.RequestHandle;
import com.nornera.android.core.private_.RequestInfo;
import com.nornera.android.core.private_.RequestSender;
import com.nornera.android.core.private_.RequestTask;
import com.nornera.android.core.private_.ResultCallback;
import com.nornera.android.core.private_.Schedulers;
import com.nornera.android.core.private_.SdkConfig;
import com.nornera.android.core.private_.SdkException;
import com.nornera.android.core.private_.Serializer;
import com.nornera.android.core.private_.Task;
import com.nornera.android.core.private_.TaskScheduler;
import com.nornera.android.core.profile.UserProfile;
import com.nornera.android.core.util.Holder;
import com.nornera.android.core.util.JsonUtils;
import com.nornera.android.core.util.Validator;
import com.nornera.android.location.exception.LocationException;
import com.nornera.android.location.exception.VisitResultException;
import com.nornera.android.location.geofencing.GeofenceRequest;
import com.nornera.android.location.geofencing.GeofenceResponse;
import com.nornera.android.location.models.SerializableAddress;
import com.nornera.android.location.private_.AddressCache;
import com.nornera.android.location.private_.AddressResolver;
import com.nornera.android.location.private_.AppIdentity;
import com.nornera.android.location.private_.Endpoints;
import com.nornera.android.location.private_.GeofencingPreconditions;
import com.nornera.android.location.private_.LocationData;
import com.nornera.android.location.private_.LocationDataProvider;
import com.nornera.android.location.private_.LocationDataSerializer;
import com.nornera.android.location.private_.LocationNetworkClient;
import com.nornera.android.location.private_.SdkModules;
import com.nornera.android.location.private_.ServiceLocator;
import com.nornera.android.location.private_.UserProfileSerializer;
import com.nornera.android.location.private_.Visit;
import com.nornera.android.location.private_.VisitResult;
import com.nornera.android.location.private_.VisitResultParser;
import com.nornera.android.location.private_.VisitResultsParser;
import com.nornera.android.location.private_.VisitSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/** @hide */
public class LocationServiceImpl
        implements LocationService
{

    // Log
    private static final String logTag = LogHelper.tagFor(LocationServiceImpl.class);

    // Address cache
    private static AddressCache addressCache;

    // Network
    private final NetworkClient networkClient;

    // SDK components
    private final RequestSender requestSender;

    // Location Data
    private final LocationDataProvider dataProvider;

    // Task properties
    private final Serializer requestSerializer;

    /**
     * Private constructor.
     *
     * @param builder LocationServiceImpl Builder.
     */
    private LocationServiceImpl(Builder builder)
    {
        // Every later SdkCore.getContext() call in this class reads the context set here from the
        // builder.
        SdkCore.setContext(builder.context);

        // Default values
        requestSerializer = new Serializer();
        // This serializer, with its error handler, is passed to the tasks in registerUrls,
        // fetchLocationData and registerGeofence; the two visit methods use DefaultRequestTask's
        // no-argument constructor instead.
        requestSerializer.setErrorHandler(LocationException.ERROR_HANDLER);

        // Caches and Stores
        addressCache = new AddressCache();

        // Properties
        requestSender = builder.requestSender;
        // requestSender and dataProvider come straight from the builder and stay null if their
        // setters were not called; sendRequest checks the sender for null.
        dataProvider = builder.dataProvider;

        // Network
        networkClient = new LocationNetworkClient(builder.logger, SdkModules.NETWORK, logTag);
    }

    @Nullable
    @Override
    public SerializableAddress getAddress(double latitude, double longitude)
    {
        // addressCache is static and replaced by each constructor call, so all instances share the
        // cache created by the most recently built one. On a miss the resolver is asked, and only
        // a non-null result is wrapped and cached, so failed lookups are retried on every call and
        // return null.
        SerializableAddress serializableAddress = addressCache.get(latitude, longitude);
        if (serializableAddress == null)
        {
            Address address = AddressResolver.resolve(SdkCore.getContext(), latitude, longitude);
            if (address != null)
            {
                serializableAddress = new SerializableAddress(address);
                addressCache.put(serializableAddress, latitude, longitude);
            }
        }
        return serializableAddress;
    }

    @Override
    public void sendVisit(final Visit visit, ResultCallback<VisitResult> callback)
    {
        // Validation, serialization and sending are deferred to buildRequest, so they run when the
        // executor builds the request, not when sendVisit is called.
        RequestTask requestTask =
                new DefaultRequestTask()
                {
                    @Override
                    public Object parseResponse(byte[] serverResponse) throws Throwable
                    {
                        return parse(serverResponse);
                    }

                    @Override
                    public HttpRequest buildRequest() throws Throwable
                    {
                        Validator.notNull(visit, "Visit Event");
                        // Both the visit and the authentication id are checked before any request
                        // object is created.
                        Validator.authenticationIdAccess(AppIdentity.getAuthenticationId(SdkCore.getContext()));

                        HttpRequest request = new HttpRequest(SdkCore.getContext(), Endpoints.visitUrl());
                        request.addHeader("Content-Type", "application/json");
                        request.setBody(VisitSerializer.visitToJson(dataProvider, visit));

                        // The request is passed to the sender, when one is enabled, before it is
                        // returned for execution.
                        sendRequest(request);

                        return request;
                    }

                    public VisitResult parse(byte[] serverResponse)
                            throws Throwable
                    {
                        // A null parse result falls through to return null, so the callback can
                        // receive null; malformed JSON instead becomes a VisitResultException with
                        // the JSON error as its cause.
                        try
                        {
                            JSONObject jsonResponse = Json.PARSER.parse(serverResponse);

                            if (jsonResponse != null)
                            {
                                return new VisitResultParser().parse(jsonResponse);
                            }
                        }
                        catch (JSONException e)
                        {
                            throw new VisitResultException("Invalid JSON received", e);
                        }
                        return null;
                    }

                    @Override
                    public void onRequestFinished(RequestInfo requestInfo) {
                        trackFinishedRequest(requestInfo);
                    }
                };
        // Network use for the task follows the SDK config at the moment sendVisit is called, not
        // when the request is later built.
        requestTask.setNetworkEnabled(canSend());
        RequestExecutor.execute(requestTask, callback);
    }

    @Override
    public void sendVisits(final Collection<Visit> visits, ResultCallback<Set<VisitResult>> callback)
    {
        RequestTask requestTask =
                new DefaultRequestTask()
                {
                    @Override
                    public Object parseResponse(byte[] serverResponse) throws Throwable
                    {
                        return parse(serverResponse);
                    }

                    @Override
                    public HttpRequest buildRequest() throws Throwable
                    {
                        // Same flow as sendVisit, but the whole collection is serialized into one
                        // body for the visits endpoint and the response is parsed into a set of
                        // results.
                        Validator.notNull(visits, "Visit Event");
                        Validator.authenticationIdAccess(AppIdentity.getAuthenticationId(SdkCore.getContext()));

                        HttpRequest request = new HttpRequest(SdkCore.getContext(), Endpoints.visitsUrl());
                        request.addHeader("Content-Type", "application/json");
                        request.setBody(VisitSerializer.visitsToJson(dataProvider, visits));

                        sendRequest(request);

                        return request;
                    }

                    public Set<VisitResult> parse(byte[] serverResponse)
                            throws Throwable
                    {
                        try
                        {
                            JSONObject jsonResponse = Json.PARSER.parse(serverResponse);

                            if (jsonResponse != null)
                            {
                                return new VisitResultsParser().parse(jsonResponse);
                            }
                        }
                        catch (JSONException e)
                        {
                            throw new VisitResultException("Invalid JSON received", e);
                        }
                        return null;
                    }

                    @Override
                    public void onRequestFinished(RequestInfo requestInfo) {
                        trackFinishedRequest(requestInfo);
                    }
                };

        requestTask.setNetworkEnabled(canSend());
        RequestExecutor.execute(requestTask, callback);
    }

    @Override
    public List<RequestHandle> registerUrls(final Collection<String> urls, final ResultCallback<Void> callback)
    {
        // Counts outstanding requests; each completion decrements it, and the completion that
        // reaches zero reports the overall outcome. With three urls where the second fails and the
        // third finishes last with success, the counter goes 3, 2, 1, 0 and that final success
        // reports the error cached from the second.
        final AtomicInteger remaining = new AtomicInteger(urls.size());
        // Holds the most recent error; a later failure overwrites an earlier one.
        final Holder cachedError = new Holder<>();
        final List<RequestHandle> tasks = new ArrayList<>();

        // Without connectivity no request is created: NetworkUnavailableException is delivered to
        // the callback from a background task, and an empty handle list is returned at once.
        if (!Connectivity.isAvailable(SdkCore.getContext()))
        {
            TaskScheduler.newTask()
                    .scheduler(Schedulers.background())
                    .task(new Task()
                    {
                        @Override
                        public void run()
                        {
                            if (callback != null)
                            {
                                callback.onError(new NetworkUnavailableException());
                            }
                        }
                    })
                    .submit();

            return new ArrayList<>();
        }

        // An empty collection starts no request, so its success is reported at once.
        if (urls.isEmpty() && callback != null)
        {
            callback.onSuccess(null);
        }
        // Creates one task per url and collects its handle, so the returned list lines up with the
        // requests started.
        for (final String url : urls)
        {
            RequestTask registerTask = new RequestTask(requestSerializer)
            {
                @Override
                public Object parseResponse(byte[] bytes) throws Throwable
                {
                    return parse(bytes);
                }

                @Override
                public HttpRequest buildRequest() throws Throwable
                {
                    Validator.notNull(url, "Register url");

                    HttpRequest request = new HttpRequest(SdkCore.getContext(), url);

                    sendRequest(request);

                    return request;
                }

                @Override
                public void onRequestFinished(RequestInfo requestInfo)
                {
                    trackFinishedRequest(requestInfo);
                }

                // The response body is ignored; a request counts as successful only because no
                // error was reported.
                public Void parse(byte[] bytes) throws Throwable
                {
                    return null;
                }
            };
            registerTask.setNetworkEnabled(canSend());
            tasks.add(RequestHandle.of(RequestExecutor.execute(registerTask, new ResultCallback<Void>()
            {
                @Override
                public void onSuccess(Void result)
                {
                    // The counter is decremented only when a callback exists, so with a null
                    // callback completions are not counted and nothing is reported.
                    if (callback != null)
                    {
                        if (remaining.decrementAndGet() == 0)
                        {
                            SdkException error = (SdkException) cachedError.get();
                            if (error == null)
                            {
                                callback.onSuccess(null);
                            }
                            else
                            {
                                callback.onError(error);
                            }
                        }
                    }
                }

                @Override
                public void onError(SdkException error)
                {
                    if (callback != null)
                    {
                        cachedError.set(error);
                        // When this failure is the last completion, it is reported directly; it
                        // equals the cached error because it was just stored.
                        if (remaining.decrementAndGet() == 0)
                        {
                            callback.onError(error);
                        }
                    }
                }
            })));
        }

        return tasks;
    }

    @Override
    public void fetchLocationData(ResultCallback<byte[]> callback)
    {
        // The task yields the raw response bytes, since parse passes them through unchanged.
        DefaultRequestTask fetchLocationDataTask = new DefaultRequestTask<byte[]>(requestSerializer)
        {
            @Override
            public Object parseResponse(byte[] result) throws Throwable
            {
                return parse(result);
            }

            @Override
            public HttpRequest buildRequest() throws Throwable
            {
                LocationData locationData = dataProvider.getLocationData();
                UserProfile userProfile = dataProvider.getUserProfile();

                HttpRequest request = new HttpRequest(SdkCore.getContext(), Endpoints.locationDataUrl());
                request.addHeader("Content-Type", "application/json");

                // Location data and user profile are serialized separately and combined with
                // JsonUtils.merge; the location-data object is the one set as the body.
                JSONObject data = LocationDataSerializer.toJson(locationData);
                JsonUtils.merge(UserProfileSerializer.toJson(userProfile), data);
                request.setBody(data);

                sendRequest(request);

                return request;
            }

            @Override
            public void onRequestFinished(RequestInfo requestInfo) throws Throwable
            {
                trackFinishedRequest(requestInfo);
            }

            public byte[] parse(byte[] result) throws Throwable
            {
                return result;
            }
        };

        fetchLocationDataTask.setNetworkEnabled(canSend());
        RequestExecutor.execute(fetchLocationDataTask, callback);
    }

    @Override
    public void registerGeofence(final GeofenceRequest data, ResultCallback<GeofenceResponse> callback)
    {
        DefaultRequestTask registerTask = new DefaultRequestTask(requestSerializer)
        {
            @Override
            public Object parseResponse(byte[] serverResponse) throws Throwable
            {
                return parse(serverResponse);
            }

            @Override
            public HttpRequest buildRequest() throws Throwable
            {
                // Geofencing preconditions are checked before any request is built. Form
                // parameters come from the GeofenceRequest, and app_id is added after setParams.
                GeofencingPreconditions.check(SdkCore.getContext());
                FormHttpRequest request = new FormHttpRequest(SdkCore.getContext(), Endpoints.geofenceRegistrationUrl());

                request.setParams(data.toRequestParams(SdkCore.getContext(), dataProvider));

                request.addParam("app_id", AppIdentity.getAppId(SdkCore.getContext()));
                sendRequest(request);

                return request;
            }

            public GeofenceResponse parse(final byte[] serverResponse)
                    throws Throwable
            {
                // Parses the JSON body straight into a GeofenceResponse; unlike the visit parsers,
                // this one does not wrap a JSONException.
                return GeofenceResponse.fromJson(
                        Json.PARSER.parse(serverResponse));
            }

            @Override
            public void onRequestFinished(RequestInfo requestInfo)
            {
                trackFinishedRequest(requestInfo);
            }
        };

        registerTask.setNetworkEnabled(canSend());
        RequestExecutor.execute(registerTask, callback);
    }

    // Private Methods

    private void trackFinishedRequest(RequestInfo requestInfo)
    {
        ServiceLocator.eventTracker().trackRequest(requestInfo);
    }

    private void sendRequest(HttpRequest request)
    {
        // Sending happens only when a sender was supplied and reports itself enabled; otherwise
        // the request is only returned to the executor.
        boolean canSend = requestSender != null && requestSender.isEnabled();
        if (canSend)
        {
            requestSender.send(request, networkClient);
        }
    }

    private boolean canSend()
    {
        SdkConfig sdkConfig = ServiceLocator.configRepository().getConfig();
        // Reads the config on every call; when no config is loaded,
        // SdkConfig.DEFAULT_NETWORK_ENABLED decides.
        return sdkConfig != null ? sdkConfig.isNetworkEnabled() : SdkConfig.DEFAULT_NETWORK_ENABLED;
    }

    /** @hide */
    public static class Builder
    {

        // SDK Components
        private ErrorReporter logger;
        private Context context;
        private RequestSender requestSender;
        private LocationDataProvider dataProvider;

        // Builder
        public Builder setContext(Context context)
        {
            this.context = context;
            return this;
        }

        public Builder setRequestSender(RequestSender requestSender)
        {
            this.requestSender = requestSender;
            return this;
        }

        public Builder setLogger(ErrorReporter logger)
        {
            this.logger = logger;
            return this;
        }

        public Builder setDataProvider(LocationDataProvider dataProvider)
        {
            this.dataProvider = dataProvider;
            return this;
        }

        /**
         * Every build sets the SDK context from this builder and creates a new AddressCache that
         * all instances then share; unset fields are passed on as null.
         */
        public LocationServiceImpl build()
        {
            return new LocationServiceImpl(this);
        }

    }

}
