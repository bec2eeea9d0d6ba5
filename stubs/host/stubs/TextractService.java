/*
 * Stand-in for the Amazon Textract service, which no machine here reaches: an HTTP server on
 * localhost answering AnalyzeDocument, StartDocumentAnalysis and GetDocumentAnalysis in the
 * Smithy RPC v2 CBOR form that the AWS SDK speaks. A folder stands in for S3 (bucket = subfolder,
 * key = file), and each UTF-8 text file stands in for a scanned page.
 * Arguments: port, documents folder, the access key it accepts.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextractService {

    private static final CBORMapper CBOR = new CBORMapper();
    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/]+)/");
    private static final Pattern WORD = Pattern.compile("\\S+");

    private final Path documents;
    private final String accessKey;
    private final Map<String, Map<String, Object>> jobs = new ConcurrentHashMap<>();

    private TextractService(Path documents, String accessKey) {
        this.documents = documents;
        this.accessKey = accessKey;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]), args[2]);
        System.out.println("Textract stand-in on http://localhost:" + args[0]);
    }

    public static HttpServer start(int port, Path documents, String accessKey) throws IOException {
        TextractService service = new TextractService(documents, accessKey);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/service/Textract/operation/", service::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            Matcher credential = CREDENTIAL.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            // Only the access key in the Credential part of the Authorization header is compared;
            // the signature is never checked, unlike AWS, which verifies the SigV4 signature and
            // so also rejects a wrong secret key.
            if (!credential.find() || !credential.group(1).equals(accessKey)) {
                throw new Fault("UnrecognizedClientException", "The security token included in the request is invalid.");
            }
            JsonNode request = CBOR.readTree(exchange.getRequestBody());
            String operation = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
            answer = switch (operation) {
                case "AnalyzeDocument" -> analyze(request.path("Document").path("S3Object"), request.path("FeatureTypes"));
                case "StartDocumentAnalysis" -> startAnalysis(request);
                case "GetDocumentAnalysis" -> getAnalysis(request);
                default -> throw new Fault("UnknownOperationException", operation);
            };
        } catch (Fault fault) {
            status = 400;
            answer = Map.of("__type", fault.type, "message", fault.getMessage());
        }
        byte[] body = CBOR.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/cbor");
        exchange.getResponseHeaders().set("smithy-protocol", "rpc-v2-cbor");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** One PAGE block, a LINE block with its WORD blocks per non-blank line and, for FORMS, a KEY and a VALUE block per "Key: Value" line. */
    private Map<String, Object> analyze(JsonNode s3Object, JsonNode featureTypes) {
        List<String> lines;
        try {
            lines = Files.readAllLines(documents.resolve(s3Object.path("Bucket").asText()).resolve(s3Object.path("Name").asText()));
        } catch (IOException | RuntimeException e) {
            throw new Fault("InvalidS3ObjectException", "Unable to get object metadata from S3. Check object key, region and/or access permissions.");
        }
        // Only FORMS changes the answer here; other feature types add nothing, unlike Textract,
        // which for TABLES adds TABLE and CELL blocks.
        boolean forms = featureTypes.toString().contains("\"FORMS\"");
        Sheet sheet = new Sheet(lines.size(), lines.stream().mapToInt(String::length).max().orElse(1));
        List<Map<String, Object>> blocks = new ArrayList<>();
        List<String> lineIds = new ArrayList<>();
        blocks.add(block("PAGE", 0, 0, 1, 1, lineIds));
        for (int row = 0; row < lines.size(); row++) {
            String text = lines.get(row);
            int colon = text.indexOf(':');
            List<String> wordIds = new ArrayList<>();
            List<String> keyIds = new ArrayList<>();
            List<String> valueIds = new ArrayList<>();
            Matcher word = WORD.matcher(text);
            while (word.find()) {
                Map<String, Object> wordBlock = sheet.block("WORD", row, text, word.start(), word.group(), null);
                wordBlock.put("Text", word.group());
                blocks.add(wordBlock);
                wordIds.add((String) wordBlock.get("Id"));
                (word.start() < colon ? keyIds : valueIds).add((String) wordBlock.get("Id"));
            }
            if (wordIds.isEmpty()) {
                continue;
            }
            Map<String, Object> line = sheet.block("LINE", row, text, 0, text.strip(), wordIds);
            line.put("Text", text.strip());
            blocks.add(line);
            lineIds.add((String) line.get("Id"));
            if (forms && !keyIds.isEmpty() && !valueIds.isEmpty()) {
                Map<String, Object> value = sheet.block("KEY_VALUE_SET", row, text, colon + 1, text.substring(colon + 1).strip(), valueIds);
                Map<String, Object> key = sheet.block("KEY_VALUE_SET", row, text, 0, text.substring(0, colon).strip(), keyIds);
                value.put("EntityTypes", List.of("VALUE"));
                key.put("EntityTypes", List.of("KEY"));
                ((List<Object>) key.get("Relationships")).add(Map.of("Type", "VALUE", "Ids", List.of(value.get("Id"))));
                blocks.add(key);
                blocks.add(value);
            }
        }
        return Map.of("DocumentMetadata", Map.of("Pages", 1), "Blocks", blocks);
    }

    private Map<String, Object> startAnalysis(JsonNode request) {
        JsonNode channel = request.path("NotificationChannel");
        if (!channel.isMissingNode() && (channel.path("SNSTopicArn").asText().isEmpty() || channel.path("RoleArn").asText().isEmpty())) {
            throw new Fault("ValidationException", "NotificationChannel requires both SNSTopicArn and RoleArn");
        }
        JsonNode s3Object = request.path("DocumentLocation").path("S3Object");
        // The analysis runs while the job is started and is stored finished, so
        // GetDocumentAnalysis always reports SUCCEEDED, unlike Textract, where the job runs
        // asynchronously and can still be IN_PROGRESS.
        Map<String, Object> result = analyze(s3Object, request.path("FeatureTypes"));
        String jobId = UUID.randomUUID().toString();
        jobs.put(jobId, result);
        if (!channel.isMissingNode()) {
            // The completion message is only printed to standard output, not published to SNS as
            // Textract does with the given topic and role.
            System.out.printf("Publishing to %s as %s: {\"JobId\":\"%s\",\"Status\":\"SUCCEEDED\",\"API\":\"StartDocumentAnalysis\",\"DocumentLocation\":%s}%n",
                    channel.get("SNSTopicArn").asText(), channel.get("RoleArn").asText(), jobId, s3Object);
        }
        return Map.of("JobId", jobId);
    }

    private Map<String, Object> getAnalysis(JsonNode request) {
        Map<String, Object> result = jobs.get(request.path("JobId").asText());
        if (result == null) {
            throw new Fault("InvalidJobIdException", "An invalid job identifier was passed.");
        }
        List<?> blocks = (List<?>) result.get("Blocks");
        int from = request.path("NextToken").asInt(0);
        int to = Math.min(blocks.size(), from + request.path("MaxResults").asInt(1000));
        Map<String, Object> answer = new HashMap<>(Map.of("JobStatus", "SUCCEEDED", "DocumentMetadata", result.get("DocumentMetadata"), "Blocks", blocks.subList(from, to)));
        if (to < blocks.size()) {
            answer.put("NextToken", String.valueOf(to));
        }
        return answer;
    }

    private static Map<String, Object> block(String type, float left, float top, float width, float height, List<String> children) {
        Map<String, Object> block = new LinkedHashMap<>();
        block.put("BlockType", type);
        block.put("Id", UUID.randomUUID().toString());
        // A text file is read without doubt.
        block.put("Confidence", 100f);
        block.put("Geometry", Map.of("BoundingBox", Map.of("Left", left, "Top", top, "Width", width, "Height", height)));
        if (children != null) {
            block.put("Relationships", new ArrayList<>(List.of(Map.of("Type", "CHILD", "Ids", children))));
        }
        return block;
    }

    /** The page as a grid of its lines and of the longest line's characters. */
    private record Sheet(float rows, float columns) {

        Map<String, Object> block(String type, int row, String line, int from, String part, List<String> children) {
            return TextractService.block(type, line.indexOf(part, from) / columns, row / rows, part.length() / columns, 1 / rows, children);
        }
    }

    private static class Fault extends RuntimeException {

        private final String type;

        Fault(String type, String message) {
            super(message);
            this.type = type;
        }
    }
}
