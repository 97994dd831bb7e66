/*
 * Registers the device with an attendance server, reads the signed-in user's profile, lists event
 * logs and submits face-based attendance events, all through the server's administrator REST
 * endpoints with HTTP basic authentication. Every request goes through invokeService. It installs
 * the converter for that call on the shared RestTemplate and turns transport failures into
 * AdminException with CONNECTION_FAILED. registerDevice stores the server URL, login name and
 * password in Settings, and the first constructor later reads them back. fetchActiveUser caches
 * the profile that getRestrictedLocations, getPhoto, isUserBlocked and getEventLogs read. Server
 * status codes become ResultCode values in a thrown AdminException, and several outcomes also
 * update the registered, activated and blocked flags in Settings.
 */
package app.ncheck.client;

import android.content.Context;

import app.mobile.attendance.core.HttpRequestFactory;
import app.mobile.attendance.core.ServerType;
import app.mobile.attendance.core.client.converter.BodyStyle;
import app.mobile.attendance.core.client.converter.ServiceMessageConverter;
import app.mobile.attendance.core.util.DateUtil;
import app.mobile.attendance.core.util.Settings;

import com.pelnenor.ncheck_personal.dataService.bo.Device;
import com.pelnenor.ncheck_personal.dataService.bo.DeviceWithUserStatus;
import com.pelnenor.ncheck_personal.dataService.bo.EventLog;
import com.pelnenor.ncheck_personal.dataService.bo.EventLogReturnValue;
import com.pelnenor.ncheck_personal.dataService.bo.GeoLocation;
import com.pelnenor.ncheck_personal.dataService.bo.IdentificationTypeValuePair;
import com.pelnenor.ncheck_personal.dataService.bo.User;
import com.pelnenor.ncheck_personal.dataService.bo.common.DeviceStatus;
import com.pelnenor.ncheck_personal.dataService.bo.common.DeviceType;
import com.pelnenor.ncheck_personal.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck_personal.dataService.bo.common.UserStatus;
import com.pelnenor.ncheck_personal.dataService.bo.internal.EventLogViewList;
import com.pelnenor.ncheck_personal.dataService.bo.internal.IdentificationTypeValuePairList;
import com.pelnenor.ncheck_personal.dataService.bo.internal.WrapObject;
import com.pelnenor.ncheck_personal.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck_personal.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck_personal.dataService.bo.util.TaskEnrollEventData;
import com.pelnenor.ncheck_personal.dataService.bo.util.TaskEnrollmentStatusCode;
import com.pelnenor.ncheck_personal.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck_personal.dataService.bo.view.EventLogView;
import com.pelnenor.ncheckcloud.util.LoggerUtil;

import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

/**
 * Instances are stateful. invokeService rewrites the RestTemplate's converter list on each call,
 * so overlapping calls on one instance share and replace each other's converter.
 */
public class AdminClient {
    private static final String TAG = AdminClient.class.getSimpleName();
    /**
     * After either constructor this always ends with "/", because every endpoint path below is
     * appended without a leading slash.
     */
    String serverUrl;
    /**
     * Starts as "user" and keeps that value only if a constructor does not overwrite it. The
     * Settings-based constructor replaces the password but leaves userName as "user".
     */
    private String password = "user";
    private String userName = "user";
    /**
     * Sent as a query value when fetching the user, as the device's code in registration, and as a
     * field in verification requests.
     */
    private String deviceCode = null;
    /**
     * Holds the last profile returned by fetchActiveUser. It is refreshed lazily by the getters
     * when it is missing or stale.
     */
    private ActiveUserView activeUser = null;
    private RestTemplate httpClient;
    /**
     * Wall-clock millis of the last successful profile fetch. The value 0 means never fetched,
     * which makes the 10-second freshness checks always refetch.
     */
    private long activeUserFetchTime = 0;

    /**
     * Client-side outcome codes carried by AdminException. The methods below translate server
     * ReturnCode and TaskEnrollmentStatusCode values into these.
     */
    public enum ResultCode {
        UNKNOWN,
        OK,
        CONNECTION_FAILED,
        INVALID_SERVER_RESPONSE,
        SERVER_ERROR,
        INVALID_DATA,
        AUTHORIZATION_FAILED,
        PASSWORD_LOGIN_DISABLED,
        USER_NOT_FOUND,
        CUSTOMER_BLOCKED,
        DEVICE_DISABLED,
        USER_BLOCKED,
        DEVICE_OR_USER_DISABLED,
        INVALID_REGISTRATION_CODE,
        EXPIRED_REGISTRATION_CODE,
        INVALID_DEVICE_AUTHENTICATION_DATA,
        DEVICE_NOT_REGISTERED,
        AUTHENTICATION_FAILED,
        ATTENDANCE_BLOCKED,
        NO_BIOMETRIC_FOR_USER,
        RESTRICTED_TIME,
        INSUFFICIENT_EVENT_GAP,
        BIOMETRIC_VERIFICATION_FAILED,
        LOCATION_RESTRICTED,
        NO_SHIFTS_ASSIGNED_FOR_USER,
        INVALID_CLIENT_TIME,
        IMAGE_SIZE_EXCEEDS_LIMIT,
        INVALID_PARAMETERS,
        ALREADY_CHECKIN,
        ALREADY_CHECKOUT,
        FAILED_TO_EXTRACT,
        UNSUPPORTED_MODALITY
    }

    /**
     * This is an inner, non-static class, so it is created against an AdminClient instance. Its
     * message can be null when a method falls through to a generic UNKNOWN failure, so callers
     * should branch on getErrorCode.
     */
    public class AdminException extends Exception {
        private ResultCode errorCode;

        public AdminException(String message, ResultCode errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        public ResultCode getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Takes the server URL and password from Settings. A null stored URL throws
     * NullPointerException at endsWith.
     */
    public AdminClient(Context context, String deviceCode) {
        this.serverUrl = Settings.getServerUrl();
        this.serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        this.deviceCode = deviceCode;
        this.password = Settings.getPassword();
        this.httpClient = new RestTemplate(new HttpRequestFactory(context));
    }

    /**
     * The caller supplies every connection value. serverUrl must be non-null for the
     * trailing-slash check.
     */
    public AdminClient(Context context, String serverUrl, String deviceCode, String userName, String password) {
        this.serverUrl = serverUrl;
        this.serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        this.deviceCode = deviceCode;
        this.userName = userName;
        this.password = password;
        this.httpClient = new RestTemplate(new HttpRequestFactory(context));
    }

    @SneakyThrows
    private ActiveUserView fetchActiveUser() {

        String exceptionMessage=null;
        ResultCode errorCode=ResultCode.UNKNOWN;
        ServiceMessageConverter converter = new ServiceMessageConverter(ActiveUserView.class);
        HttpMethod method = HttpMethod.GET;

        HttpEntity<String> httpEntity = new HttpEntity<>(this.createAuthHeaders());
        // The user name comes from Settings rather than the userName field.
        // loadRestrictedLocations is true so that getRestrictedLocations has data to return.
        NCheckServiceObject<ActiveUserView> result = invokeService(converter,"ncheck/IAdministratorService/users/info/params?userName={userName}&deviceCode={deviceCode}&loadRestrictedLocations={loadRestrictedLocations}",method,httpEntity, new Object[]{Settings.getUserName(), this.deviceCode, true});
        // A null result or null value skips the switch. The method then throws with UNKNOWN and a
        // null message, and any return code not listed below ends the same way.
        if(result!=null && result.getValue()!=null)
        {
            switch (result.getCode())
            {
                case Ok:
                    ActiveUserView activeUser= result.getValue();
                    // Mirrors the server's blocked status into Settings on every successful fetch.
                    if(activeUser.getStatus() == UserStatus.Blocked) {
                        Settings.setUserBlocked(true);
                    }
                    else
                    {
                        Settings.setUserBlocked(false);

                    }
                    // Records the fetch time that the 10-second staleness checks in the getters
                    // compare against.
                    this.activeUserFetchTime = System.currentTimeMillis();
                    Settings.setDeviceActivated(true);
                    Settings.setDeviceRegistered(true);
                    // Any successful fetch also marks the device as activated and registered, and
                    // it stores the server's last event id.
                    Settings.setLastEventId(result.getValue().getLastEventId());
                    return result.ReturnValue;
                case Error:

                    exceptionMessage="Unknown Server error.";
                    errorCode=ResultCode.SERVER_ERROR;
                    break;
                case UserNotFound:
                    exceptionMessage="User not found.";
                    errorCode=ResultCode.USER_NOT_FOUND;
                    break;
                case DeviceNotFound:
                    // Clears the registered flag so the rest of the app sees that the device must
                    // register again.
                    Settings.setDeviceRegistered(false);
                    exceptionMessage="Device is not known.";
                    errorCode=ResultCode.DEVICE_NOT_REGISTERED;
                    break;
                case DeviceNotActivated:
                    Settings.setDeviceActivated(false);
                    exceptionMessage="Device not activated.";
                    errorCode=ResultCode.DEVICE_DISABLED;
                    break;
            }
        }

        // Reached for every outcome except a successful Ok.
        throw new AdminException(exceptionMessage,errorCode);
    }

    /**
     * Returns the raw body cast to NCheckServiceObject<T>. T is not checked here, so the supplied
     * converter must produce the type the caller expects. uriVariables fill the path's
     * {placeholders} in order.
     */
    private <T> NCheckServiceObject<T> invokeService(ServiceMessageConverter converter, String path, HttpMethod method, HttpEntity<?> httpEntity, Object... uriVariables) throws AdminException
    {
        String exceptionMessage="Server connection error";

        // The converter list is cleared first so that only this call's converter writes the
        // request body and reads the response. A converter left over from an earlier call with a
        // different target type would otherwise still be present.
        httpClient.getMessageConverters().clear();

        httpClient.getMessageConverters().add(converter);
        HttpEntity<NCheckServiceObject> response =null;
        try
        {
            response = httpClient.exchange(serverUrl + path, method,httpEntity,
                    NCheckServiceObject.class,uriVariables);

            return (NCheckServiceObject<T>) response.getBody();
        } catch (HttpClientErrorException ex) {
            // Only an HTTP 401 changes the message, to "Authentication error", which
            // registerDevice matches by exact string. Every other client error, and every other
            // exception, keeps "Server connection error". Both are thrown as CONNECTION_FAILED.
            if("401".equals(ex.getStatusCode().toString()))
                exceptionMessage="Authentication error";
        } catch (Exception ex) {
            // reported as a connection failure below
        }
        throw new AdminException(exceptionMessage,ResultCode.CONNECTION_FAILED);
    }



    /**
     * A fixed credential pair, used by registerDevice for the version check and for registration
     * when isOldVersion is false.
     */
    private HttpHeaders createDefaultAuthHeaders()
    {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setAuthorization(new HttpBasicAuthentication("user", "user"));
        return requestHeaders;
    }

    /**
     * Uses the instance's userName and password. With the Settings-based constructor, the name
     * here is still "user".
     */
    private HttpHeaders createAuthHeaders()
    {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setAuthorization(new HttpBasicAuthentication(userName, password));
        return requestHeaders;
    }

    /**
     * Refetches when the cache is empty or older than 10 s. For example, after a fetch at 100000
     * ms, a call at 109999 ms uses the cache (cutoff 99999), and a call at 110001 ms refetches
     * (cutoff 100001).
     */
    public List<GeoLocation> getRestrictedLocations() throws AdminException
    {
        if(activeUser == null || activeUserFetchTime<(System.currentTimeMillis()-10000))
            activeUser = fetchActiveUser();
        List<GeoLocation> restrictedLocations = new ArrayList<>();
        // A null list from the server becomes an empty list, so this method never returns null.
        if(activeUser.getAllRestrictedLocations()!=null)
            restrictedLocations = activeUser.getAllRestrictedLocations();
        return restrictedLocations;
    }

    /**
     * Uses the same 10-second freshness rule as getRestrictedLocations.
     */
    public byte[] getPhoto() throws AdminException
    {
        if(activeUser == null || activeUserFetchTime<(System.currentTimeMillis()-10000))
            activeUser = fetchActiveUser();
        return activeUser.getPhoto();
    }

    public boolean isUserBlocked() throws AdminException
    {
        // Unlike the other getters, this one fetches only when no profile is cached. It has no age
        // check, so it can report the status from an earlier fetch.
        if(activeUser == null)
            activeUser = fetchActiveUser();
        boolean isUserBlocked=false;
        if( activeUser.getStatus() == UserStatus.Blocked){
            isUserBlocked =true;
        }
        // Writes the result back to Settings even when it came from the cache.
        Settings.setUserBlocked(isUserBlocked);
        return isUserBlocked;
    }


    /**
     * Registers this device's code for the given login. On success it persists the server URL,
     * login name and a password value in Settings, which later requests and the Settings-based
     * constructor read back. Every failure throws AdminException.
     */
    public void registerDevice(String deviceName, String loginName, String password, String displayLanguage, String description) throws AdminException {

        ResultCode errorCode=ResultCode.UNKNOWN;
        String exceptionMessage=null;
        // The created and modified dates are set to the same instant.
        Date date = new Date(System.currentTimeMillis());
        Device device = new Device();
        // The id of -1 and customer id of 1 are sent as fixed values. The server's reply carries
        // the device code used on the isOldVersion path.
        device.setDeviceId(-1L);
        device.setDeviceCode(this.deviceCode);
        device.setCreatedDate(date);
        device.setModifiedDate(date);
        device.setCustomerId(1L);
        device.setStatus(DeviceStatus.Active);
        device.setDeviceType(DeviceType.Client);
        device.setDescription(description);

        // Servers that do not support this version, or reject the default credentials, get the user's credentials
        boolean isOldVersion=false;
        try {
            ServiceMessageConverter converter = new ServiceMessageConverter(Boolean.class);
            HttpMethod method = HttpMethod.GET;
            HttpEntity<String> httpEntity = new HttpEntity<>(createDefaultAuthHeaders());
            // The version string is sent as the {version} query value. Unless the reply is Ok with
            // a non-null true value, the server is treated as isOldVersion.
            Object[] uriVariables = new Object[]{"4.4.0.0"};
            String url = "ncheck/IAdministratorService/version/isVersionSupported?version={version}";
            NCheckServiceObject<Boolean> result = invokeService(converter, url, method, httpEntity, uriVariables);
            if (!((result.getCode() == ReturnCode.Ok) && (result.getValue() != null) && result.getValue())) {
                isOldVersion = true;
            }
        }
        catch (AdminException ex) {
            // Matches the exact message that invokeService sets on HTTP 401. Any other failure is
            // rethrown, so a connection error stops registration before the device is sent.
            if (ex.getMessage().equals("Authentication error")) {
                isOldVersion = true;
            } else {
                throw  ex;
            }
        }
        HttpEntity<WrapObject> httpEntity;

        // Names and values are positional pairs (deviceId with "-1", entity with the device, then
        // loginName and password). Both lists must keep the same order and length, because the
        // converter takes the names and the WrapObject carries only the values.
        List<String> fields = Arrays.asList("deviceId","entity","loginName","password");
        ArrayList<String>parameterNames=new ArrayList<>(fields);
        List<Object> values = Arrays.asList("-1",device, loginName, password);
        ArrayList<Object>parameterValues = new ArrayList<>(values);
        WrapObject parameters=new WrapObject();
        parameters.setList(parameterValues);

        // isOldVersion switches registration to this instance's credentials. Otherwise the fixed
        // default pair is used.
        if(isOldVersion)
            httpEntity=new HttpEntity<>(parameters,createAuthHeaders());
        else
            httpEntity=new HttpEntity<>(parameters,createDefaultAuthHeaders());

        // Wrapped request and response bodies under the operation name "PutDeviceByUser". The
        // reply is decoded as DeviceWithUserStatus.
        ServiceMessageConverter converter = new ServiceMessageConverter(DeviceWithUserStatus.class,BodyStyle.WRAPPED, BodyStyle.WRAPPED,"PutDeviceByUser",parameterNames,null);
        HttpMethod method = HttpMethod.PUT;

        String url = "ncheck/IAdministratorService/userdevices/{deviceId}";

        // The device id (-1) fills {deviceId} in the path.
        NCheckServiceObject<DeviceWithUserStatus> response = invokeService(converter, url,method,httpEntity,device.getDeviceId());

        if(response!=null && response.getValue() != null){
            // A null task state would make this switch throw NullPointerException. States not
            // listed reach the default case.
            TaskEnrollmentStatusCode statusCode = response.getValue().getTaskState();
            switch(statusCode) {
                case Success:
                    // Only a Success state writes these settings. The server type and URL are set
                    // before the credentials, and the flags are reset to registered, activated and
                    // not blocked.
                    Settings.setServerType(ServerType.StandardServer);
                    Settings.setServerUrl(serverUrl);
                    Settings.setUserName(loginName);
                    Settings.setDeviceActivated(true);
                    Settings.setDeviceRegistered(true);
                    Settings.setUserBlocked(false);
                    // On the isOldVersion path the device code returned by the server becomes the
                    // stored password. Otherwise the fixed value "user" is stored.
                    String dCode = isOldVersion?response.getValue().getDeviceCode():"user";
                    Settings.setPassword(dCode);
                    return ;
                case Error:
                    errorCode = ResultCode.INVALID_DATA;
                    exceptionMessage="Invalid Data.";
                    break;
                case UserNotFound:
                    errorCode = ResultCode.USER_NOT_FOUND;
                    exceptionMessage="User not found.";
                    break;
                case UserBlocked:
                    errorCode = ResultCode.USER_BLOCKED;
                    exceptionMessage="User is blocked.";
                    break;
                case VerificationFailed:
                    errorCode = ResultCode.AUTHORIZATION_FAILED;
                    exceptionMessage="Authentication is failed.";
                    break;
                case PasswordLoginDisabled:
                    errorCode = ResultCode.PASSWORD_LOGIN_DISABLED;
                    exceptionMessage="Password login disabled";
                    break;

                // Leaves the message null, so the exception carries UNKNOWN with no text.
                default:
                    errorCode = ResultCode.UNKNOWN;
                    break;
            }
        }
        // Also reached when the response or its value is null, with UNKNOWN and a null message.
        throw new AdminException(exceptionMessage,errorCode);
    }

    @SneakyThrows
    public List<EventLogReturnValue> getEventLogs(boolean showOnlyErrors, boolean showDeleted, Date date, int startIndex, int count)  {
        // The profile is refreshed here because its userId selects whose logs are read.
        if(activeUser == null || activeUserFetchTime < (System.currentTimeMillis() - 10000))
           activeUser = fetchActiveUser();
        ServiceMessageConverter converter = new ServiceMessageConverter(EventLogViewList.class);
        HttpMethod method = HttpMethod.GET;
        HttpEntity<String> httpEntity = new HttpEntity<>(createAuthHeaders());
        // Paged by startIndex and count. The from and to values are both the same formatted date.
        String url = "ncheck/IAdministratorService/raweventLogviews/rangefortask?customerId={customerId}&taskId={taskId}&userId={userId}&userGroupId={userGroupId}&showOnlyErrors={showOnlyErrors}&showDeleted={showDeleted}&from={from}&to={to}&startIndex={startIndex}&count={count}";

        // The values fill the placeholders in order: customerId "1", taskId "-1", the user's id,
        // userGroupId "-1", the two flags, from, to, startIndex and count.
        NCheckServiceObject<EventLogViewList>  response = invokeService(converter, url,method,httpEntity, new Object[]{"1","-1", activeUser.getUserId(),"-1",showOnlyErrors,showDeleted, DateUtil.format(date),
                DateUtil.format(date),startIndex,count});

        // Each EventLogView is wrapped in an EventLogReturnValue. A null list gives an empty
        // result rather than an error.
        if(response!=null && response.getCode() == ReturnCode.Ok && response.getValue() != null){
            List<EventLogReturnValue> resultList = new ArrayList<>();
            if(response.getValue().getList()!=null) {
                for (EventLogView data : response.getValue().getList()) {
                    resultList.add(new EventLogReturnValue(data));
                }
            }
            return resultList;
        }
        ReturnCode statusCode;
        // A null response is mapped to UNKNOWN_ERROR so that the switch below does not receive
        // null.
        if(response == null)
            statusCode = ReturnCode.UNKNOWN_ERROR;
        else
            statusCode = response.getCode();
        ResultCode errorCode=ResultCode.UNKNOWN;
        String exceptionMessage=null;
        // Only Error maps to INVALID_DATA. Every other code, including UNKNOWN_ERROR, throws
        // UNKNOWN with a null message.
        switch(statusCode) {

            case Error:

                errorCode = ResultCode.INVALID_DATA;
                exceptionMessage="Invalid data.";
        }
        throw new AdminException(exceptionMessage,errorCode);
    }

    /**
     * Submits one face template and its image with a location for the stored user. On
     * EnrolledForEvent it returns the server's event data, optionally after prefixing a comment
     * onto the created log. template and nativeImage must be non-null, because their lengths are
     * logged first.
     */
    public TaskEnrollEventData verifyUser(byte[] template, byte[] nativeImage, double longitude, double latitude, String address, String manualAuthenticationComment, double altitude) throws AdminException {

        List<String> fields = Arrays.asList("customerId","deviceId","deviceCode","userId","timeStamp","knownUserData","idData","locLat","locLon","address", "locAlt");
        ArrayList<String>parameterNames=new ArrayList<>(fields);
       // Integer division rounds down, so 1500 bytes logs "1 KB" and anything under 1024 bytes
       // logs "0 KB".
       LoggerUtil.log(TAG, "Identification Image size: " + template.length/1024 + " KB");
        LoggerUtil.log(TAG, "User event Image size: " + nativeImage.length/1024 + " KB");
        User knownUser = new User();
        // The user is identified only by the login name stored at registration.
        knownUser.setLoginName(Settings.getUserName());

        IdentificationTypeValuePair idValue = new IdentificationTypeValuePair();
        idValue.setImageValue(nativeImage);
        idValue.setIdentificationValue(template);
        // Exactly one face pair is sent, with peripheral id -1.
        idValue.setIdType(IdentificationType.FaceFromImage);
        idValue.setPeripheralId(-1L);


        IdentificationTypeValuePairList imageList= new IdentificationTypeValuePairList();
        List<IdentificationTypeValuePair>templates=Arrays.asList(idValue);

        imageList.setList(new ArrayList<IdentificationTypeValuePair>(templates));
        // Locale.US forces "." as the decimal separator whatever the device locale. For example,
        // 1.5 formats to " 1.500000", and trim gives "1.500000". A value of -0.1275 formats to
        // "-0.127500".
        String latStr = String.format(Locale.US, "%9.6f", latitude).trim();
        String lonStr = String.format(Locale.US, "%9.6f", longitude).trim();
        String altStr = String.format(Locale.US, "%9.6f", altitude).trim();
        // These 11 values must stay in the same order as the 11 names in fields. The timestamp is
        // the current time.
        List<Object> values = Arrays.asList("1","-1",deviceCode,"-1" , DateUtil.format(new Date(System.currentTimeMillis())),knownUser,imageList,latStr,lonStr,address, altStr);
        ArrayList<Object>parameterValues = new ArrayList<>(values);
        WrapObject parameters=new WrapObject();
        parameters.setList(parameterValues);
        HttpEntity<WrapObject> httpEntity = new HttpEntity<>(parameters,createAuthHeaders());
        ServiceMessageConverter converter = new ServiceMessageConverter(TaskEnrollEventData.class,BodyStyle.WRAPPED, BodyStyle.WRAPPED,"VerifyUser",parameterNames,null);
        HttpMethod method = HttpMethod.PUT;
        String url = "ncheck/IAdministratorService/VerifyUser";

        // The path has no placeholders, so no URI variables are passed.
        NCheckServiceObject<TaskEnrollEventData> response = invokeService(converter, url,method,httpEntity);
        ResultCode errorCode=ResultCode.UNKNOWN;
        String exceptionMessage=null;
        if(response!=null && response.Code == ReturnCode.Ok && response.ReturnValue!=null){

            TaskEnrollEventData data = response.ReturnValue;
            TaskEnrollmentStatusCode statusCode = data.getStatus();
            // Only EnrolledForEvent counts as success. Every other state is mapped to an error in
            // the else branch.
            if(statusCode == TaskEnrollmentStatusCode.EnrolledForEvent)
            {

                try {
                    // The comment step runs only when a comment is given. It fetches the log by
                    // the inserted id and then writes it back with the comment prefixed.
                    if (manualAuthenticationComment != null) {

                        ServiceMessageConverter eventLogConverter = new ServiceMessageConverter(EventLog.class);
                        method = HttpMethod.GET;
                        HttpEntity<String> eventLogEntity = new HttpEntity<String>(createAuthHeaders());

                        NCheckServiceObject<EventLog> eventLogResponse = invokeService(eventLogConverter, "ncheck/IAdministratorService/eventLogs/{eventLogId}", method, eventLogEntity, data.getInsertedId());
                        if (eventLogResponse != null && eventLogResponse.getCode() == ReturnCode.Ok && eventLogResponse.getValue() != null) {
                            EventLog eventLog = eventLogResponse.getValue();
                            // For example, the comment "late bus" and the description "Check in"
                            // give "late bus : Check in".
                            eventLog.setDescription(manualAuthenticationComment.concat(" : " + eventLog.getDescription()));

                            // The same WrapObject and local variables are reused for the update
                            // request, now with a single "log" parameter.
                            fields = Arrays.asList("log");
                            parameterNames = new ArrayList<>(fields);
                            values = Arrays.asList(eventLog);
                            parameterValues = new ArrayList<>(values);
                            parameters.setList(parameterValues);
                            httpEntity = new HttpEntity<WrapObject>(parameters, createAuthHeaders());

                            converter = new ServiceMessageConverter(TaskEnrollEventData.class, BodyStyle.WRAPPED, BodyStyle.WRAPPED, "UpdateEventLog", parameterNames, null);
                            method = HttpMethod.PUT;
                            url = "ncheck/IAdministratorService/eventLogs/update";

                            // response is reassigned here, but the method still returns data from
                            // the verification call, so the caller gets the verification result
                            // whatever the update returned.
                            response = invokeService(converter, url, method, httpEntity);
                            if (response != null && response.getCode() == ReturnCode.Ok) {
                                response.getValue();
                            }
                        }
                    }
                }
                catch (AdminException ex)
                {
                    // the event is recorded even if the comment could not be added
                }
                // Success marks the device registered and activated and the user not blocked.
                Settings.setDeviceRegistered(true);
                Settings.setDeviceActivated(true);
                Settings.setUserBlocked(false);
                // Takes the id of the first returned event. An empty events list would throw here,
                // after the flags above have already been set.
                Settings.setLastEventId(data.getEvents().get(0).getEventId());
                return data;
            }
            else
            {

                // Several server states share one client code. UserNotFound and VerificationFailed
                // both become BIOMETRIC_VERIFICATION_FAILED, and both already-checked states
                // become INSUFFICIENT_EVENT_GAP.
                switch(statusCode)
                {
                    case UserNotFound:
                    case VerificationFailed:
                        errorCode=ResultCode.BIOMETRIC_VERIFICATION_FAILED;
                        exceptionMessage="Biometric is failed";
                        break;
                    case UserBlocked:
                    case UserBlockedFromDevice:
                        // A blocked result also sets the blocked flag in Settings for the rest of
                        // the app.
                        Settings.setUserBlocked(true);
                        errorCode=ResultCode.USER_BLOCKED;
                        exceptionMessage="USer is blocked";
                        break;
                    case DeviceNotActivated:
                        Settings.setDeviceActivated(false);
                        errorCode=ResultCode.DEVICE_DISABLED;
                        exceptionMessage="Device is disabled";
                        break;
                    case PasswordLoginDisabled:
                        errorCode=ResultCode.AUTHENTICATION_FAILED;
                        exceptionMessage="Verification is failed";
                        break;
                    case DeviceNotFound:
                        Settings.setDeviceRegistered(false);
                        errorCode=ResultCode.DEVICE_NOT_REGISTERED;
                        exceptionMessage="Device is not known";
                        break;
                    case LocationRestricted:
                        errorCode=ResultCode.LOCATION_RESTRICTED;
                        exceptionMessage="Event location is restricted";
                        break;
                    case UserAlreadyCheckedIn:
                    case UserAlreadyCheckedOut:
                        errorCode=ResultCode.INSUFFICIENT_EVENT_GAP;
                        exceptionMessage="Ignoring too close event.";
                        break;
                    case TasksNotFound:
                        errorCode=ResultCode.NO_SHIFTS_ASSIGNED_FOR_USER;
                        exceptionMessage="User has no shifts assigned today.";
                        break;
                    case RestrictedTimestamp:
                        errorCode=ResultCode.RESTRICTED_TIME;
                        exceptionMessage="Current time is restricted.";
                        break;
                    default:
                        errorCode=ResultCode.UNKNOWN;
                        exceptionMessage="Evenlog update failed.";
                        break;

                }

            }
        }
        else
        {
            // Response-level failures are handled here. A null response becomes UNKNOWN_ERROR, and
            // it, like any unlisted code, leaves UNKNOWN with a null message.
            switch(response != null ? response.getCode() : ReturnCode.UNKNOWN_ERROR)
            {
                case Error:
                    errorCode = ResultCode.SERVER_ERROR;
                    exceptionMessage="Unknown Server error.";
                    break;
                case UserNotFound:
                    errorCode = ResultCode.USER_NOT_FOUND;
                    exceptionMessage="User not found.";
                    break;
                case DeviceNotFound:
                    errorCode = ResultCode.DEVICE_NOT_REGISTERED;
                    Settings.setDeviceRegistered(false);
                    exceptionMessage="Device is not known.";
                    break;
                case DeviceNotActivated:
                    errorCode = ResultCode.DEVICE_DISABLED;
                    Settings.setDeviceActivated(false);
                    exceptionMessage="Device not activated.";
                    break;

            }
        }

        // Reached for every outcome other than EnrolledForEvent.
        throw new AdminException(exceptionMessage,errorCode);
    }


}
