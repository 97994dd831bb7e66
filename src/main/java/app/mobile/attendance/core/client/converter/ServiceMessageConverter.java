/*
 * Converts between Spring request and response bodies and the v4 JSON through one shared Gson,
 * going through a JsonElement tree in both directions. The constructor fixes the shape of one
 * operation, so one converter instance serves one kind of call. readInternal ignores the requested
 * class and always binds to NCheckServiceObject of valueType, after picking out the result member
 * for WRAPPED responses. writeInternal either serialises the body as it is or builds an object
 * from WrapObject values and parameterNames.
 */
package app.mobile.attendance.core.client.converter;

import android.util.Base64;

import app.mobile.attendance.core.util.DateUtil;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.pelnenor.ncheck_personal.dataService.bo.internal.WrapObject;
import com.pelnenor.ncheck_personal.dataService.bo.util.NCheckServiceObject;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.List;

/**
 * JSON converter of the v4 service: PascalCase members, byte arrays as Base64, enums by name and
 * dates in DateUtil's format. A WRAPPED request is {"name_i": value_i, ...} built from a WrapObject;
 * the answer is an NCheckServiceObject whose ReturnValue has the given type, inside
 * {"<Operation>Result": ...} when the response is WRAPPED.
 */
public class ServiceMessageConverter extends AbstractHttpMessageConverter<Object> {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Shared by every instance. UPPER_CAMEL_CASE turns a field deviceCode into the member
     * DeviceCode, and nullSafe lets a null byte array be written and read as JSON null.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .setDateFormat(DateUtil.PATTERN)
            .registerTypeAdapter(byte[].class, new TypeAdapter<byte[]>() {
                @Override
                public void write(JsonWriter out, byte[] value) throws IOException {
                    // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
                    out.value(Base64.encodeToString(value, Base64.NO_WRAP));
                }

                @Override
                public byte[] read(JsonReader in) throws IOException {
                    return Base64.decode(in.nextString(), Base64.DEFAULT);
                }
            }.nullSafe())
            .create();

    private final Type valueType;
    private final BodyStyle requestStyle;
    private final BodyStyle responseStyle;
    private final String operationName;
    private final List<String> parameterNames;

    /**
     * Both styles are BARE, so the null operationName and parameterNames are never read.
     */
    public ServiceMessageConverter(Class<?> valueType) {
        this(valueType, BodyStyle.BARE, BodyStyle.BARE, null, null, null);
    }

    // genericValueType, when given, replaces valueType as the type of the ReturnValue
    public ServiceMessageConverter(Class<?> valueType, BodyStyle requestStyle, BodyStyle responseStyle,
                                   String operationName, List<String> parameterNames, Type genericValueType) {
        super(new MediaType("application", "json", UTF_8));
        // For example, valueType List.class with genericValueType List<EventLogView> makes
        // ReturnValue a list of EventLogView objects instead of generic maps.
        this.valueType = genericValueType != null ? genericValueType : valueType;
        this.requestStyle = requestStyle;
        this.responseStyle = responseStyle;
        this.operationName = operationName;
        this.parameterNames = parameterNames;
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        // Any class is accepted, because reading binds to valueType whatever class is asked for.
        return true;
    }

    @Override
    protected Object readInternal(Class<?> clazz, HttpInputMessage inputMessage) throws IOException {
        JsonElement json = JsonParser.parseReader(new InputStreamReader(inputMessage.getBody(), UTF_8));
        if (responseStyle == BodyStyle.WRAPPED)
            json = json.getAsJsonObject().get(operationName + "Result");
        return GSON.fromJson(json, TypeToken.getParameterized(NCheckServiceObject.class, valueType).getType());
    }

    @Override
    protected void writeInternal(Object body, HttpOutputMessage outputMessage) throws IOException {
        JsonElement json;
        if (requestStyle == BodyStyle.WRAPPED) {
            // parameter names and values are paired by position
            JsonObject wrapped = new JsonObject();
            // The body must be a WrapObject whose list holds at least as many values as there are
            // parameterNames; values past the last name are not sent.
            List<Object> values = ((WrapObject) body).getList();
            for (int i = 0; i < parameterNames.size(); i++)
                wrapped.add(parameterNames.get(i), GSON.toJsonTree(values.get(i)));
            json = wrapped;
        } else {
            json = GSON.toJsonTree(body);
        }
        // The writer is flushed, not closed, so the buffered text reaches the body stream while
        // the stream stays owned by the output message.
        Writer writer = new OutputStreamWriter(outputMessage.getBody(), UTF_8);
        GSON.toJson(json, writer);
        writer.flush();
    }
}
