/*
 * Builds a Retrofit converter that reads a response body as text and turns it into one of the
 * nested result wrappers with Gson. The wrapper is chosen by the `res` type fixed when the
 * converter is created, not by the type Retrofit asks for. Most wrappers hold a `result` status
 * block, an `advertisments` list and a `response` payload. For the ServerResult family the
 * converter returns only the payload, whose getter can substitute a placeholder carrying the
 * server's error description. For most other families it returns the whole wrapper.
 */
package dk.prirevel.danalock.keys;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.prirevel.danalock.gcmmessages.AdvertismentHandler;
import dk.prirevel.danalock.gcmmessages.model.LogResponse;
import dk.prirevel.danalock.keys.models.Advertisment;
import dk.prirevel.danalock.keys.models.InvitationResponse;
import dk.prirevel.danalock.keys.models.KeysResponse;
import dk.prirevel.danalock.user.LockLinkedUserResponse;
import dk.prirevel.danalock.user.models.DomainLinkedUserResponse;
import dk.prirevel.danalock.user.models.UserResponse;
import dk.prirevel.danalock.utils.OtherServerResponse;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.wiz.accessories.models.BridgeResponse;
import dk.prirevel.danalock.wiz.accessories.models.PINScheduleResponse;
import dk.prirevel.danalock.wiz.home_control.models.AirbnbAssociateResponse;
import dk.prirevel.danalock.wiz.home_control.models.ListingResponse;
import dk.prirevel.danalock.wiz.home_control.models.ReservationResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class JsonConverter {
    private static final boolean debug = true;

    /**
     * Reads the stream line by line and appends "\r\n" after every line, so the text always ends
     * with a line break and any "\n" endings become "\r\n". Bytes are decoded with the platform
     * default charset. The stream is not closed here; the caller closes it.
     */
    private static String fromStream(InputStream in) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
        {
            out.append(line);
            out.append("\r\n");
        }
        return out.toString();
    }

    /**
     * `res` decides how every body is parsed, and Retrofit's `type` is checked only for String.
     * `advHandler` may be null, in which case advertisments are dropped.
     */
    public static Converter getConverter(final Type res, final AdvertismentHandler advHandler)
    {
        return new Converter() {
            @Override
            public Object fromBody(TypedInput body, Type type) throws ConversionException
            {
                try {
                    InputStream in = body.in();

                    String string;
                    // The finally block closes the body stream even when reading throws; the
                    // exception still reaches the catch below.
                    try {
                        string = fromStream(in);
                    } finally {
                        in.close();
                    }

                    if(debug) {
                        PCDebug.d("Converter, result type =? " + type.toString());
                        PCDebug.d("Converter, result res =? " + res.toString());
                    }

                    // A String request gets the raw text, including the added line breaks, with no
                    // parsing, error logging or advertisment handling.
                    if (String.class.equals(type)) {
                        return string;
                    } else {
                        // Classes are matched by exact identity with ==, so a subclass of a listed
                        // class does not take its parent's branch. Gson creates an instance of
                        // `res` itself, so the getResponse overrides of NewUserServerResult and
                        // GetUrlServerResult apply to the wrapper returned here.
                        if(res == JsonConverter.NewUserServerResult.class || res == JsonConverter.GetUrlServerResult.class || res == JsonConverter.SimpleServerResult.class){
                            SimpleServerResult result = new Gson().fromJson(string, (Class<SimpleServerResult>) res);
                            handleAdvertisments(result.getAdvertisments(), advHandler);
                            // getErrorNo is an Integer that is unboxed for the comparison; a body
                            // without error_no therefore throws a NullPointerException, which the
                            // catch below turns into a ConversionException.
                            if(result.getResult().getErrorNo() != 0){
                                PCDebug.e("Server request error: " + result.getResult().getError() );
                            }
                            return result;
                        }else if(res == JsonConverter.LogEventServerResult.class) {
                            return new Gson().fromJson(string, (Class<LogEventServerResult>) res);
                        }else if(res == JsonConverter.DomainLinkedUserServerResult.class) {
                            return new Gson().fromJson(string, (Class<DomainLinkedUserServerResult>) res);
                        } else if(res == JsonConverter.OtherServerUrlResult.class) {
                            return new Gson().fromJson(string, (Class<OtherServerUrlResult>) res);
                        } else if(res == JsonConverter.PINScheduleServerResult.class) {
                            return new Gson().fromJson(string, (Class<PINScheduleServerResult>) res);
                        } else if(res == JsonConverter.ReservationsServerResult.class) {
                            return new Gson().fromJson(string, (Class<ReservationsServerResult>) res);
                        } else if(res == JsonConverter.ListingServerResult.class) {
                            return new Gson().fromJson(string, (Class<ListingServerResult>) res);
                        } else if(res == JsonConverter.LockServerResult.class) {
                            return new Gson().fromJson(string, (Class<LockServerResult>) res);
                        } else if(res == JsonConverter.BridgeListServerResult.class) {
                            return new Gson().fromJson(string, (Class<BridgeListServerResult>) res);
                        }else {
                            // Fallback for every other `res`, which must be a ServerResult
                            // subclass. Any other class fails this assignment with a
                            // ClassCastException, which the catch converts.
                            ServerResult result = new Gson().fromJson(string, (Class<ServerResult>) res);
                            if(result.getResult().getErrorNo() != 0){
                                PCDebug.e("Server request error: " + result.getResult().getError() );
                            }
                            handleAdvertisments(result.getAdvertisments(), advHandler);
                            // Only the payload is returned, through the subclass getter. For
                            // example, for GetKeysServerResult a body with no response yields a
                            // new KeysResponse whose errorMsg holds error_description.
                            return result.getResponse();
                        }
                    }
                } catch (Exception ex) {
                    // Every failure is printed and then wrapped, whether it comes from I/O,
                    // malformed JSON, a missing field or a wrong cast, so Retrofit only ever sees
                    // ConversionException.
                    ex.printStackTrace();
                    throw new ConversionException(ex);
                }
            }

            @Override
            public TypedOutput toBody(Object o)
            {
                return null;
            }
        };
    }

    /**
     * The handler is called only for a non-empty list and a non-null handler; a null list, an
     * empty list or a null handler does nothing.
     */
    private static void handleAdvertisments(List<Advertisment> adv, AdvertismentHandler advHandler){
        if(adv != null && adv.size() > 0 && advHandler != null){
            advHandler.handleAdvertisments(adv);
        }
    }

    /**
     * Base of every payload type used as ServerResult's T. Its errorMsg is where the wrappers put
     * the server's error description when no payload came.
     */
    public static class EKeyResponse{
        protected String errorMsg;

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }
    }

    /**
     * The converter returns this wrapper only through the fallback, which passes back the payload
     * directly.
     */
    public class BridgeListServerResult extends ServerResult<BridgeResponse>{
        @Override
        public BridgeResponse getResponse() {
            // Creates the placeholder once and stores it in `response`, so later calls return the
            // same object. `result` must be present, or getErrorDescription throws.
            if(response == null) {
                response = new BridgeResponse();
                response.setErrorMsg(result.getErrorDescription());
            }
            return response;
        }

        @Override
        public void setResponse(BridgeResponse response) {
            this.response = response;
        }
    }

    /**
     * This class has no branch of its own in the converter. Used as `res`, it goes through the
     * fallback, and callers receive the AirbnbAssociateResponse or its error placeholder.
     */
    public class AirbnbAssociateServerResult extends ServerResult<AirbnbAssociateResponse>{
        @Override
        public AirbnbAssociateResponse getResponse() {
            if(response == null) {
                response = new AirbnbAssociateResponse();
                response.setErrorMsg(result.getErrorDescription());
            }
            return response;
        }

        @Override
        public void setResponse(AirbnbAssociateResponse response) {
            this.response = response;
        }
    }

    /**
     * Reservation payloads come as a list with no placeholder. The converter returns this whole
     * wrapper, and getResponse is null when the body lacks `response`.
     */
    public class ReservationsServerResult{

        @Expose
        protected Result result;

        @Expose
        protected List<Advertisment> advertisments;

        @Expose
        protected List<ReservationResponse> response;

        public ReservationsServerResult(){

        }

        /**
         * @return The result
         */
        public Result getResult() {
            return result;
        }

        /**
         * @param result The result
         */
        public void setResult(Result result) {
            this.result = result;
        }

        public List<ReservationResponse> getResponse() {
            return response;
        }

        public void setResponse(List<ReservationResponse> resp) {
            this.response = resp;
        }

        /**
         * @return The advertisments
         */
        public List<Advertisment> getAdvertisments() {
            return advertisments;
        }

        /**
         * @param adv The advertisments
         */
        public void setAdvertisments(List<Advertisment> adv) {
            this.advertisments = adv;
        }

    }


    /**
     * Same shape as ReservationsServerResult, holding listing payloads; getResponse is null when
     * the server sends no `response`.
     */
    public class ListingServerResult{

        @Expose
        protected Result result;

        @Expose
        protected List<Advertisment> advertisments;

        @Expose
        protected List<ListingResponse> response;

        public ListingServerResult(){

        }

        /**
         * @return The result
         */
        public Result getResult() {
            return result;
        }

        /**
         * @param result The result
         */
        public void setResult(Result result) {
            this.result = result;
        }

        public List<ListingResponse> getResponse() {
            return response;
        }

        public void setResponse(List<ListingResponse> resp) {
            this.response = resp;
        }

        /**
         * @return The advertisments
         */
        public List<Advertisment> getAdvertisments() {
            return advertisments;
        }

        /**
         * @param adv The advertisments
         */
        public void setAdvertisments(List<Advertisment> adv) {
            this.advertisments = adv;
        }

    }

    /**
     * Goes through the converter's fallback, so callers get the InvitationResponse itself. When it
     * is missing, they get a new one holding the error description.
     */
    public class InvitationServerResult extends ServerResult<InvitationResponse>{
        @Override
        public InvitationResponse getResponse() {
            if(response == null) {
                response = new InvitationResponse();
                response.setErrorMsg(result.getErrorDescription());
            }
            return response;
        }

        @Override
        public void setResponse(InvitationResponse response) {
            this.response = response;
        }
    }

    /**
     * Goes through the fallback like the other ServerResult subclasses; a missing user payload
     * becomes a UserResponse carrying the error description.
     */
    public class UserAuthenticationServerResult extends ServerResult<UserResponse>{

        @Override
        public UserResponse getResponse() {
            if(response == null) {
                response = new UserResponse();
                response.setErrorMsg(result.getErrorDescription());
            }
            return response;
        }

        @Override
        public void setResponse(UserResponse response) {
            this.response = response;
        }
    }

    /**
     * The inherited setResponse is used unchanged. Only the getter adds the error placeholder.
     */
    public class GetKeysServerResult extends ServerResult<KeysResponse>{
        @Override
        public KeysResponse getResponse() {
            if(response == null) {
                response = new KeysResponse();
                response.setErrorMsg(result.getErrorDescription());
            }
            return response;
        }
    }

    /**
     * Only the payload list has an accessor here. Gson still fills `result` and `advertisments`,
     * but callers cannot read them, and the converter neither logs errors nor passes advertisments
     * on for this type.
     */
    public class PINScheduleServerResult{

        @Expose
        protected Result result;

        @Expose
        protected List<Advertisment> advertisments;

        @Expose
        protected List<PINScheduleResponse> response;

        public PINScheduleServerResult(){

        }

        public List<PINScheduleResponse> getResponse() {
            return response;
        }
    }

    /**
     * Base of the wrappers whose payload the converter returns alone. T must extend EKeyResponse
     * so that a subclass can build a placeholder and set its errorMsg. getResponse is abstract, so
     * each subclass decides what a missing payload becomes.
     */
    public abstract class ServerResult<T extends EKeyResponse> {
        @Expose
        protected Result result;

        @Expose
        protected List<Advertisment> advertisments;


        @Expose
        protected T response;

        /**
         * @return The result
         */
        public Result getResult() {
            return result;
        }

        /**
         * @param result The result
         */
        public void setResult(Result result) {
            this.result = result;
        }

        public abstract T getResponse();

        public void setResponse(T response) {
            this.response = response;
        }

        /**
         * @return The advertisments
         */
        public List<Advertisment> getAdvertisments() {
            return advertisments;
        }

        /**
         * @param adv The advertisments
         */
        public void setAdvertisments(List<Advertisment> adv) {
            this.advertisments = adv;
        }
    }

    /**
     * Log payloads come as a list. The converter returns this wrapper unchanged, and its getter
     * can return null.
     */
    public class LogEventServerResult{
        @Expose
        protected Result result;

        @Expose
        protected List<Advertisment> advertisments;

        @Expose
        protected List<LogResponse> response;

        public LogEventServerResult(){
        }

        /**
         * @return The result
         */
        public Result getResult() {
            return result;
        }

        /**
         * @param result The result
         */
        public void setResult(Result result) {
            this.result = result;
        }

        /**
         * @return The logs
         */
        public List<LogResponse> getResponse() {
            return response;
        }

        /**
         * @param logs The logs
         */
        public void setResponse(List<LogResponse> logs) {
            this.response = logs;
        }

        /**
         * @return The advertisments
         */
        public List<Advertisment> getAdvertisments() {
            return advertisments;
        }

        /**
         * @param adv The advertisments
         */
        public void setAdvertisments(List<Advertisment> adv) {
            this.advertisments = adv;
        }
    }

    /**
     * Its class is not LogEventServerResult itself, so the converter's identity check does not
     * send it to the log-event branch.
     */
    public class GetLogsServerResult extends LogEventServerResult {
        /**
         * @return The logs, never null
         */
        @Override
        public List<LogResponse> getResponse() {
            // An empty list is stored on the first call, so later calls and callers that modify
            // the list all share the same instance.
            if(response == null) {
                response = new ArrayList<LogResponse>();
            }
            return response;
        }
    }

    /**
     * A SimpleServerResult whose string response falls back to error_description. That fallback is
     * written into `response`, so later calls return the same text.
     */
    public class NewUserServerResult extends SimpleServerResult {
        public String getResponse() {
            if(response == null) {
                response = result.getErrorDescription();
            }
            return response;
        }
    }

    /**
     * Same fallback as NewUserServerResult: a missing response becomes the error description,
     * stored for later calls.
     */
    public class GetUrlServerResult extends SimpleServerResult {
        public String getResponse() {
            if(response == null) {
                response = result.getErrorDescription();
            }
            return response;
        }
    }

    /**
     * Only the payload list has an accessor. The converter returns this whole wrapper without
     * handling its advertisments or logging its error.
     */
    public class OtherServerUrlResult{
        @Expose
        protected Result result;

        @Expose
        protected List<Advertisment> advertisments;

        @Expose
        protected List<OtherServerResponse> response;

        public OtherServerUrlResult(){
        }

        public List<OtherServerResponse> getResponse() {
            return response;
        }
    }

    /**
     * Returned whole by the converter. Its linked-user list stays null when the body has no
     * `response`.
     */
    public class DomainLinkedUserServerResult{
        @Expose
        protected Result result;

        @Expose
        protected List<Advertisment> advertisments;

        @Expose
        protected List<DomainLinkedUserResponse> response;

        public DomainLinkedUserServerResult(){
        }

        /**
         * @return The result
         */
        public Result getResult() {
            return result;
        }

        /**
         * @param result The result
         */
        public void setResult(Result result) {
            this.result = result;
        }

        public List<DomainLinkedUserResponse> getResponse() {
            return response;
        }

        public void setResponse(List<DomainLinkedUserResponse> response) {
            this.response = response;
        }

        /**
         * @return The advertisments
         */
        public List<Advertisment> getAdvertisments() {
            return advertisments;
        }

        /**
         * @param adv The advertisments
         */
        public void setAdvertisments(List<Advertisment> adv) {
            this.advertisments = adv;
        }
    }

    /**
     * A wrapper whose payload is a plain string. The converter returns it whole, after passing
     * advertisments to the handler and logging a nonzero error number.
     */
    public class SimpleServerResult{
        @Expose
        protected Result result;

        @Expose
        protected List<Advertisment> advertisments;

        @Expose
        protected String response;

        public SimpleServerResult(){
        }

        /**
         * @return The result
         */
        public Result getResult() {
            return result;
        }

        /**
         * @param result The result
         */
        public void setResult(Result result) {
            this.result = result;
        }

        public String getResponse() {
            return response;
        }

        public void setResponse(String response) {
            this.response = response;
        }

        /**
         * @return The advertisments
         */
        public List<Advertisment> getAdvertisments() {
            return advertisments;
        }

        /**
         * @param adv The advertisments
         */
        public void setAdvertisments(List<Advertisment> adv) {
            this.advertisments = adv;
        }
    }

    /**
     * The payload is read through getLinkedUsers instead of getResponse. Gson still maps it from
     * the JSON key "response", because it goes by the field name.
     */
    public class LockServerResult{

        @Expose
        protected Result result;

        @Expose
        protected List<Advertisment> advertisments;

        @Expose
        protected List<LockLinkedUserResponse.LockLinkedUser> response;

        public LockServerResult(){
        }

        public List<LockLinkedUserResponse.LockLinkedUser> getLinkedUsers(){
            return response;
        }

        /**
         * @return The result
         */
        public Result getResult() {
            return result;
        }

        /**
         * @param result The result
         */
        public void setResult(Result result) {
            this.result = result;
        }

        /**
         * @return The advertisments
         */
        public List<Advertisment> getAdvertisments() {
            return advertisments;
        }

        /**
         * @param adv The advertisments
         */
        public void setAdvertisments(List<Advertisment> adv) {
            this.advertisments = adv;
        }

    }

    /**
     * Status block shared by every wrapper. error_no and error_description come from snake_case
     * keys through SerializedName, while `error` matches its field name. errorNo is an Integer, so
     * it stays null when the key is absent.
     */
    public class Result {

        @Expose
        private String error;
        @Expose
        @SerializedName("error_no")
        private Integer errorNo;
        @Expose
        @SerializedName("error_description")
        private String errorDescription;

        /**
         * @return The errorNo
         */
        public Integer getErrorNo() {
            return errorNo;
        }

        /**
         * @param errorNo The error_no
         */
        public void setErrorNo(Integer errorNo) {
            this.errorNo = errorNo;
        }

        /**
         * @return The error
         */
        public String getError() {
            return error;
        }

        /**
         * @param error The error
         */
        public void setError(String error) {
            this.error = error;
        }

        /**
         * @return The errorDescription
         */
        public String getErrorDescription() {
            return errorDescription;
        }

        /**
         * @param errorDescription The error_description
         */
        public void setErrorDescription(String errorDescription) {
            this.errorDescription = errorDescription;
        }
    }


}
