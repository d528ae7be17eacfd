/*
 * Sends one HTTP request and turns the reply into a ChallengeResultError. Callers use
 * getDeviceData, which enters the static dispatcher AuthenticationRequestParameters. The
 * dispatcher picks one of four routines from its first two integer keys, and those routines call
 * each other back through it. Running a request opens a configured connection, may write a request
 * body, and then reads the status, headers, message and body into a builder. Two static counters,
 * guard and sequence, are rewritten at most steps, and their parity picks branches; subclasses
 * supply the connect and read timeouts through the two abstract methods.
 */
package atd.c;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class getSDKAppID {

    /**
     * Sixty seconds converted to 60000 ms. The value fits in an int, which is the type
     * HttpURLConnection takes for its timeouts.
     */
    static final int CONNECT_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(60);
    static final int READ_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(60);
    /**
     * Builds each HttpURLConnection from the request's URL string in openConnection. There is one
     * factory per client instance, shared by every request it sends.
     */
    private final getSDKReferenceNumber factory = new getMessageVersion();
    // Counters that drive the opaque branch predicates throughout this class.
    private static int guard = 1;
    /**
     * Starts at 0. Most steps add a constant to one counter and store the result modulo 128 in the
     * other, so both values stay between -127 and 127.
     */
    private static int sequence = 0;

    static {
        // Traced from the initial sequence of 0: ((0|106)<<1)-(0^106) is 0+106, and -2-~106 is
        // 106-1, so guard starts at 105.
        int i = sequence;
        int i2 = -2 - ~(((i | 106) << 1) - (i ^ 106));
        guard = i2 % 128;
        int i3 = i2 % 2;
    }

    /**
     * Connect timeout in milliseconds, handed to setConnectTimeout. Zero there means no timeout,
     * and a negative value makes that call throw IllegalArgumentException.
     */
    protected abstract int getSDKAppID();

    /**
     * Read timeout in milliseconds, handed to setReadTimeout under the same rules as the connect
     * timeout.
     */
    protected abstract int getSDKReferenceNumber();

    /**
     * The keys -1836898218 and 1836898218 sum to 0, which routes to executeRequest. The identity
     * hash passed as the third key has no effect on the route.
     */
    protected final ChallengeResultError getDeviceData(getAdditionalDetails request) throws IOException {
        return (ChallengeResultError) AuthenticationRequestParameters(new Object[]{this, request}, -1836898218, 1836898218, System.identityHashCode(this));
    }

    /**
     * Routes to the implementation selected by the three key arguments:
     * 1 reads a response, 2 reads a stream, 3 opens a connection, anything else executes a request.
     */
    public static Object AuthenticationRequestParameters(Object[] args, int i, int i2, int i3) {
        // Checked exceptions from any routine are caught here and rethrown unchanged through
        // sneakyThrow, so the method needs no throws clause.
        try {
            int i4 = ~i2;
            int i5 = i4 | ~i3;
            int i6 = i2 | i;
            int i7 = ~(i3 | i6);
            // The expression reduces to i + i2 with 32-bit wraparound and never depends on i3. For
            // example, readBytes passes -1939286288 and 1939286290, which gives 2 and selects
            // readAllBytes.
            int selector = i * 253 + i2 * 253 + (~(~i | i4) | ~i5 | i7) * -252 + i6 * -252 + (~(i | i5) | i7) * 252;
            Object result;
            if (selector != 1) {
                result = selector != 2 ? selector != 3 ? executeRequest(args) : openConnection(args)
                        : readAllBytes(args);
            } else {
                // Selector 1 builds the response. Each builder step goes through the builder's own
                // keyed dispatcher, with the previous builder as the first argument.
                HttpURLConnection connection = (HttpURLConnection) args[0];
                int i8 = 2 % 2;
                ChallengeResultError.getSDKReferenceNumber builder = new ChallengeResultError.getSDKReferenceNumber();
                // getResponseCode sends the request and reads the status line if that has not
                // happened yet. It returns -1 when the reply is not valid HTTP.
                int responseCode = connection.getResponseCode();
                ChallengeResultError.getSDKReferenceNumber withCode = (ChallengeResultError.getSDKReferenceNumber) ChallengeResultError.getSDKReferenceNumber.getDeviceData(new Object[]{builder, responseCode}, -598649938, 598649942, responseCode);
                ChallengeResultError.getSDKReferenceNumber withHeaders = (ChallengeResultError.getSDKReferenceNumber) ChallengeResultError.getSDKReferenceNumber.getDeviceData(new Object[]{withCode, connection.getHeaderFields()}, 977808296, -977808296, System.identityHashCode(withCode));
                ChallengeResultError.getSDKReferenceNumber withMessage = (ChallengeResultError.getSDKReferenceNumber) ChallengeResultError.getSDKReferenceNumber.getDeviceData(new Object[]{withHeaders, connection.getResponseMessage()}, -1351860937, 1351860940, System.identityHashCode(withHeaders));
                // Prefer the error body; fall back to the regular body.
                InputStream body = connection.getErrorStream();
                // getErrorStream is null when the server sent no error data, so the body of a
                // successful reply comes from getInputStream instead.
                if (body == null) {
                    int i9 = guard;
                    int i10 = i9 ^ 97;
                    int i11 = (i9 & 97 | i10) << 1;
                    int i12 = -i10;
                    int i13 = (i11 ^ i12) + ((i11 & i12) << 1);
                    sequence = i13 % 128;
                    int i14 = i13 % 2;
                    body = connection.getInputStream();
                    int i15 = sequence + 33;
                    guard = i15 % 128;
                    int i16 = i15 % 2;
                }
                // The body stream is drained through selector 2, which also closes it. The bytes
                // are handed to the builder before the final build call.
                ChallengeResultError.getSDKReferenceNumber withBody = (ChallengeResultError.getSDKReferenceNumber) ChallengeResultError.getSDKReferenceNumber.getDeviceData(new Object[]{withMessage, (byte[]) AuthenticationRequestParameters(new Object[]{body}, -1939286288, 1939286290, (int) System.currentTimeMillis())}, -1106527958, 1106527959, System.identityHashCode(withMessage));
                // On the builder's dispatcher these keys sum to 2, and that call yields the
                // finished ChallengeResultError.
                result = (ChallengeResultError) ChallengeResultError.getSDKReferenceNumber.getDeviceData(new Object[]{withMessage}, -1085815754, 1085815756, System.identityHashCode(withMessage));
                int i17 = guard;
                int i18 = i17 & ~121 | ~i17 & 121;
                int i19 = -(-((i17 & 121) << 1));
                int i20 = (i18 & i19) + (i19 | i18);
                sequence = i20 % 128;
                int i21 = i20 % 2;
            }
            return result;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * The keys sum to 3, so this routes to openConnection, which returns a configured but
     * unconnected connection.
     */
    private HttpURLConnection connect(getAdditionalDetails request) throws IOException {
        return (HttpURLConnection) AuthenticationRequestParameters(new Object[]{this, request}, 415350027, -415350024, System.identityHashCode(this));
    }

    private static byte[] readBytes(InputStream inputStream) throws IOException {
        // The keys sum to 2, so this routes to readAllBytes. A null stream yields null here, not
        // an empty array.
        return (byte[]) AuthenticationRequestParameters(new Object[]{inputStream}, -1939286288, 1939286290, (int) System.currentTimeMillis());
    }

    private static ChallengeResultError readResponse(HttpURLConnection connection) throws IOException {
        // The keys sum to 1, so this routes to the response-building branch of the dispatcher.
        return (ChallengeResultError) AuthenticationRequestParameters(new Object[]{connection}, 1967004104, -1967004103, (int) System.currentTimeMillis());
    }

    /**
     * Selector 0 runs one full exchange and disconnects the connection on both the success and the
     * failure path.
     */
    private static Object executeRequest(Object[] args) {
        try {
            getSDKAppID client = (getSDKAppID) args[0];
            getAdditionalDetails request = (getAdditionalDetails) args[1];
            int i = 2 % 2;
            int i2 = sequence;
            int i3 = (i2 | 71) << 1;
            int i4 = -(i2 ^ 71);
            // This reduces to sequence + 71. With sequence at 0 it gives guard 71 and an odd i6,
            // so the code below the first if is the path taken.
            int i5 = ((i3 | i4) << 1) - (i4 ^ i3);
            guard = i5 % 128;
            int i6 = i5 % 2;
            HttpURLConnection connection = null;
            Throwable failure;
            // Any failure breaks out of the failed block with the exception saved, which reaches
            // the disconnect-and-rethrow code after the block. Breaking out of noBody skips only
            // the body write.
            failed: {
                noBody: {
                    try {
                        if (i6 == 0) {
                            connection = (HttpURLConnection) AuthenticationRequestParameters(new Object[]{client, request}, 415350027, -415350024, System.identityHashCode(client));
                            connection.connect();
                            ((BuildConfig) getAdditionalDetails.getSDKTransactionID(new Object[]{request}, 1314423387, -1314423387, System.identityHashCode(request))).getDeviceData();
                            ((Object) null).hashCode();
                            throw null;
                        }
                        connection = (HttpURLConnection) AuthenticationRequestParameters(new Object[]{client, request}, 415350027, -415350024, System.identityHashCode(client));
                        connection.connect();
                        // The request's BuildConfig flag is the same one openConnection passes to
                        // setDoOutput. When it is false, getOutputStream is never called and no
                        // body is sent.
                        if (!((BuildConfig) getAdditionalDetails.getSDKTransactionID(new Object[]{request}, 1314423387, -1314423387, System.identityHashCode(request))).getDeviceData()) {
                            break noBody;
                        }
                    } catch (Throwable th) {
                        failure = th;
                        break failed;
                    }
                    int i7 = guard;
                    int i8 = i7 & 7;
                    int i9 = -(-(i7 ^ 7 | i8));
                    int i10 = ((i8 | i9) << 1) - (i9 ^ i8);
                    sequence = i10 % 128;
                    int i11 = i10 % 2;
                    try {
                        if (i11 != 0) {
                            OutputStream outputStream = connection.getOutputStream();
                            outputStream.write((byte[]) getAdditionalDetails.getSDKTransactionID(new Object[]{request}, 1147456628, -1147456625, System.identityHashCode(request)));
                            outputStream.flush();
                            outputStream.close();
                            throw null;
                        }
                        // The body bytes come from the request's dispatcher with keys summing to
                        // 3. The stream is flushed and closed before the response is read, so the
                        // full body has been handed over first.
                        OutputStream outputStream = connection.getOutputStream();
                        outputStream.write((byte[]) getAdditionalDetails.getSDKTransactionID(new Object[]{request}, 1147456628, -1147456625, System.identityHashCode(request)));
                        outputStream.flush();
                        outputStream.close();
                    } catch (Throwable th) {
                        failure = th;
                        break failed;
                    }
                }
                ChallengeResultError response;
                try {
                    // Reading the response happens after the body is written, because asking for
                    // the status makes the connection finish sending the request.
                    response = (ChallengeResultError) AuthenticationRequestParameters(new Object[]{connection}, 1967004104, -1967004103, (int) System.currentTimeMillis());
                } catch (Throwable th) {
                    failure = th;
                    break failed;
                }
                if (connection != null) {
                    int i12 = guard + 13;
                    sequence = i12 % 128;
                    int i13 = i12 % 2;
                    // Disconnecting here is possible because the response body has already been
                    // read fully into memory by readAllBytes.
                    connection.disconnect();
                    int i14 = sequence;
                    int i15 = i14 & 95;
                    int i16 = i14 ^ 95 | i15;
                    int i17 = (i15 ^ i16) + ((i16 & i15) << 1);
                    guard = i17 % 128;
                    int i18 = i17 % 2;
                }
                int i19 = guard;
                int i20 = i19 & 27;
                int i21 = i20 + (i19 ^ 27 | i20);
                sequence = i21 % 128;
                int i22 = i21 % 2;
                return response;
            }
            // connection is still null when openConnection itself threw, so it must be checked
            // before calling disconnect.
            if (connection != null) {
                connection.disconnect();
                int i23 = sequence;
                int i24 = (i23 & 47) + (i23 | 47);
                guard = i24 % 128;
                int i25 = i24 % 2;
            }
            // This is rethrown inside the outer try, so sneakyThrow passes the original exception
            // to the caller with its type unchanged, checked or not.
            throw failure;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Selector 3 creates and configures a connection but leaves connecting to the caller.
     */
    private static Object openConnection(Object[] args) {
        try {
            getSDKAppID client = (getSDKAppID) args[0];
            getAdditionalDetails request = (getAdditionalDetails) args[1];
            int i = 2 % 2;
            int i2 = guard + 113;
            sequence = i2 % 128;
            int i3 = i2 % 2;
            // The URL string comes from the request's dispatcher with keys summing to 1.
            HttpURLConnection connection = client.factory.getDeviceData((String) getAdditionalDetails.getSDKTransactionID(new Object[]{request}, 783068232, -783068231, System.identityHashCode(request)));
            connection.setRequestMethod(((BuildConfig) getAdditionalDetails.getSDKTransactionID(new Object[]{request}, 1314423387, -1314423387, System.identityHashCode(request))).AuthenticationRequestParameters());
            connection.setConnectTimeout(client.getSDKAppID());
            connection.setReadTimeout(client.getSDKReferenceNumber());
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // doOutput follows the same flag that executeRequest checks before writing a body, so
            // the two stay consistent.
            connection.setDoOutput(((BuildConfig) getAdditionalDetails.getSDKTransactionID(new Object[]{request}, 1314423387, -1314423387, System.identityHashCode(request))).getDeviceData());
            // Headers arrive as a map from a name to a list of values. A null map means no extra
            // headers are added.
            Map headers = (Map) getAdditionalDetails.getSDKTransactionID(new Object[]{request}, -229333986, 229333988, System.identityHashCode(request));
            if (headers != null) {
                int i4 = sequence;
                int i5 = i4 & 35;
                int i6 = i4 ^ 35 | i5;
                int i7 = ((i5 | i6) << 1) - (i6 ^ i5);
                guard = i7 % 128;
                int i8 = i7 % 2;
                Iterator entries = headers.entrySet().iterator();
                int i9 = sequence;
                int i10 = i9 & 59;
                int i11 = -(-(i9 ^ 59 | i10));
                int i12 = (i10 & i11) + (i11 | i10);
                guard = i12 % 128;
                int i13 = i12 % 2;
                while (entries.hasNext()) {
                    int i14 = sequence + 75;
                    guard = i14 % 128;
                    if (i14 % 2 != 0) {
                        Map.Entry entry = (Map.Entry) entries.next();
                        String name = (String) entry.getKey();
                        Iterator values = ((List) entry.getValue()).iterator();
                        int i15 = guard;
                        int i16 = (i15 ^ 55) - ~((i15 & 55) << 1) - 1;
                        sequence = i16 % 128;
                        int i17 = i16 % 2;
                        while (values.hasNext()) {
                            int i18 = sequence + 99;
                            guard = i18 % 128;
                            if (i18 % 2 == 0) {
                                connection.addRequestProperty(name, (String) values.next());
                                ((Object) null).hashCode();
                                throw null;
                            }
                            // addRequestProperty keeps earlier values, unlike setRequestProperty,
                            // so a name with two listed values is sent with both values.
                            connection.addRequestProperty(name, (String) values.next());
                            int i19 = sequence + 71;
                            guard = i19 % 128;
                            int i20 = i19 % 2;
                        }
                        int i21 = sequence + 125;
                        guard = i21 % 128;
                        if (i21 % 2 == 0) {
                            int i22 = 2 / 2;
                        }
                        continue;
                    }
                    Map.Entry entry = (Map.Entry) entries.next();
                    String name = (String) entry.getKey();
                    ((List) entry.getValue()).iterator();
                    ((Object) null).hashCode();
                    throw null;
                }
            }
            int i23 = guard;
            int i24 = (i23 ^ 17) + ((i23 & 17) << 1);
            sequence = i24 % 128;
            if (i24 % 2 != 0) {
                throw null;
            }
            return connection;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Selector 2 reads an input stream to its end and returns the bytes.
     */
    private static Object readAllBytes(Object[] args) {
        try {
            InputStream inputStream = (InputStream) args[0];
            int i = 2 % 2;
            int i2 = guard + 59;
            int i3 = i2 % 128;
            sequence = i3;
            int i4 = i2 % 2;
            // A null stream, which readResponse can get when neither an error nor a regular body
            // exists, gives a null result.
            if (inputStream == null) {
                int i5 = (i3 & 26) + (i3 | 26) - 1;
                guard = i5 % 128;
                if (i5 % 2 == 0) {
                    ((Object) null).hashCode();
                    throw null;
                }
                return null;
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The stream is read in chunks of up to 1024 bytes. A 2500-byte body might arrive as
            // 1024, 1024 and 452 bytes, and then read returns -1 at the end, which stops the loop.
            byte[] buffer = new byte[1024];
            int read = inputStream.read(buffer);
            int i6 = sequence + 57;
            guard = i6 % 128;
            int i7 = i6 % 2;
            for (; read > 0; read = inputStream.read(buffer)) {
                int i8 = sequence;
                int i9 = (i8 ^ 51 | i8 & 51) << 1;
                int i10 = -(~i8 & 51 | i8 & ~51);
                int i11 = (i9 ^ i10) + ((i10 & i9) << 1);
                guard = i11 % 128;
                if (i11 % 2 == 0) {
                    byteArrayOutputStream.write(buffer, 1, read);
                } else {
                    byteArrayOutputStream.write(buffer, 0, read);
                }
            }
            // The stream is closed only after the loop reaches its end, so the caller does not
            // close it again.
            inputStream.close();
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            int i12 = guard + 41;
            sequence = i12 % 128;
            int i13 = i12 % 2;
            return byteArray;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * The generic cast is erased at runtime, so checked exceptions pass through without a throws
     * clause. The RuntimeException return type lets callers write throw sneakyThrow(th), though
     * the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
