// Stand-in for Amazon Cognito Identity, a sign-in service that can't be reached here. It answers
// the two calls the AWS SDK makes for unauthenticated credentials, on 127.0.0.1 at a free port
// that it prints. Run with `java stubs/CognitoStub.java`.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CognitoStub {
    private static final Pattern IDENTITY_ID = Pattern.compile("\"IdentityId\"\\s*:\\s*\"([^\"]+)\"");
    private static final Set<String> identities = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", CognitoStub::handle);
        server.start();
        System.out.println("Started CognitoStub on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        Matcher matcher = IDENTITY_ID.matcher(body);
        String identityId = matcher.find() ? matcher.group(1) : null;
        // GetId never reads the request body here, so any IdentityPoolId, including a missing or
        // unknown one, gets a new identity, always prefixed "us-east-1:". Real Cognito rejects an
        // unknown pool and uses the pool's own region.
        if (target.endsWith(".GetId")) {
            identityId = "us-east-1:" + UUID.randomUUID();
            identities.add(identityId);
            reply(exchange, 200, "{\"IdentityId\":\"" + identityId + "\"}");
        } else if (target.endsWith(".GetCredentialsForIdentity") && identities.contains(identityId)) {
            long expiration = System.currentTimeMillis() / 1000 + 3600;
            reply(exchange, 200, "{\"IdentityId\":\"" + identityId + "\",\"Credentials\":{"
                    + "\"AccessKeyId\":\"" + UUID.randomUUID() + "\",\"SecretKey\":\"" + UUID.randomUUID()
                    + "\",\"SessionToken\":\"" + UUID.randomUUID() + "\",\"Expiration\":" + expiration + "}}");
        } else if (target.endsWith(".GetCredentialsForIdentity")) {
            reply(exchange, 400, "{\"__type\":\"ResourceNotFoundException\",\"message\":\"Identity not found\"}");
        } else {
            reply(exchange, 400, "{\"__type\":\"InvalidAction\",\"message\":\"Not served: " + target + "\"}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
