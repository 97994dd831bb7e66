/*
 * Checks that ServiceMessageConverter writes a wrapped request as one JSON object keyed by
 * parameter name, and reads a wrapped response and a bare one into an NCheckServiceObject holding
 * the code and the typed value. Out and In stand in for the HTTP messages, and expected JSON is
 * compared after parsing, so key order and spacing do not matter.
 */
package app.mobile.attendance.core.client.converter;

import static org.junit.Assert.*;

import com.google.gson.JsonParser;
import com.pelnenor.ncheck_personal.dataService.bo.Device;
import com.pelnenor.ncheck_personal.dataService.bo.internal.WrapObject;
import com.pelnenor.ncheck_personal.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck_personal.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck_personal.dataService.bo.util.TaskEnrollEventData;
import com.pelnenor.ncheck_personal.dataService.bo.util.TaskEnrollmentStatusCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import app.mobile.attendance.core.util.DateUtil;

@RunWith(RobolectricTestRunner.class)
public class ServiceMessageConverterTest {

    /**
     * Serves as both the message and its body, so everything the converter writes lands in this
     * buffer and is read back with toString.
     */
    static class Out extends ByteArrayOutputStream implements HttpOutputMessage {
        final HttpHeaders headers = new HttpHeaders();
        public HttpHeaders getHeaders() { return headers; }
        public OutputStream getBody() { return this; }
    }

    static class In extends ByteArrayInputStream implements HttpInputMessage {
        In(String body) { super(body.getBytes()); }
        public HttpHeaders getHeaders() { return new HttpHeaders(); }
        public InputStream getBody() { return this; }
    }

    /**
     * The converter shared by the VerifyUser tests: TaskEnrollEventData as result type, wrapped
     * request and response, and the names paired in order with the values written.
     */
    private static ServiceMessageConverter verifyUser(String... names) {
        return new ServiceMessageConverter(TaskEnrollEventData.class, BodyStyle.WRAPPED, BodyStyle.WRAPPED, "VerifyUser", Arrays.asList(names), null);
    }

    @Test
    public void wrappedRequestPairsNamesWithValues() throws Exception {
        Device device = new Device();
        device.setDescription("Tab");
        device.setCreatedDate(DateUtil.parse("2024-05-01T09:30:00"));
        WrapObject body = new WrapObject();
        // The three values pair with deviceId, entity and image by position.
        body.setList(Arrays.asList("-1", device, new byte[]{1, 2, 3}));
        Out out = new Out();
        verifyUser("deviceId", "entity", "image").write(body, MediaType.APPLICATION_JSON, out);
        // Unset numeric fields come out as 0, the date keeps the form it was parsed from, and the
        // byte array becomes the Base64 string 'AQID' for the bytes 1, 2, 3.
        assertEquals(JsonParser.parseString("{deviceId:'-1',entity:{DeviceId:0,CreatedDate:'2024-05-01T09:30:00',CustomerId:0,"
                + "Description:'Tab'},image:'AQID'}"), JsonParser.parseString(out.toString("UTF-8")));
    }

    @Test
    public void wrappedResponseIsUnwrapped() throws Exception {
        // The payload sits under the operation name plus Result; read unwraps it into the
        // constructor's type even though Object.class is passed.
        TaskEnrollEventData value = ((NCheckServiceObject<TaskEnrollEventData>) verifyUser().read(Object.class,
                new In("{VerifyUserResult:{Code:'Ok',ReturnValue:{Status:'Success',TimeStamp:'2024-05-01T09:30:00'}}}"))).getValue();
        assertEquals(TaskEnrollmentStatusCode.Success, value.getStatus());
        assertEquals(DateUtil.parse("2024-05-01T09:30:00"), value.getTimeStamp());
    }

    @Test
    public void bareResponse() throws Exception {
        // With the one-argument constructor nothing is unwrapped: Code maps to a ReturnCode
        // constant and ReturnValue still becomes the Boolean.
        NCheckServiceObject<?> result = (NCheckServiceObject<?>) new ServiceMessageConverter(Boolean.class).read(Object.class,
                new In("{Code:'UserNotFound',ReturnValue:true}"));
        assertEquals(ReturnCode.UserNotFound, result.getCode());
        assertEquals(Boolean.TRUE, result.getValue());
    }
}
