package us.evrerel.connectors.textract.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.api.connection.ConnectionProvider;

import software.amazon.awssdk.services.textract.model.InvalidJobIdException;
import software.amazon.awssdk.services.textract.model.InvalidS3ObjectException;
import software.amazon.awssdk.services.textract.model.TextractException;
import stubs.MuleHost;
import stubs.TextractService;

/** The connector as the runtime stand-in joins it, against the Textract stand-in. */
class TextractConnectorTest {

    private static HttpServer service;

    @BeforeAll
    static void startService(@TempDir Path documents) throws Exception {
        Files.createDirectories(documents.resolve("forms"));
        Files.writeString(documents.resolve("forms/form.txt"), "Name: Jane Doe\n\nTotal due: 42.00\n");
        service = TextractService.start(0, documents, "AKIDTEST");
        System.setProperty("aws.endpointUrl", "http://localhost:" + service.getAddress().getPort());
        System.setProperty("accessKey", "AKIDTEST");
        System.setProperty("secretKey", "secret");
    }

    @AfterAll
    static void stopService() {
        service.stop(0);
    }

    @Test
    void analyzeDocumentReturnsLinesAndKeyValuePairs() throws Throwable {
        JsonNode blocks = new ObjectMapper().readTree((String) call("analyzeDocument", "forms", "form.txt")).get("blocks");

        assertEquals(List.of("Name: Jane Doe", "Total due: 42.00"), lines(blocks));
        Map<String, JsonNode> byId = new HashMap<>();
        blocks.forEach(block -> byId.put(block.get("id").asText(), block));
        Map<String, String> pairs = new HashMap<>();
        for (JsonNode block : blocks) {
            // Comparing the JSON text keeps only blocks whose entity types are exactly ["KEY"],
            // skipping VALUE blocks and blocks without entity types.
            if (block.get("entityTypes").toString().equals("[\"KEY\"]")) {
                JsonNode value = byId.get(related(block, "VALUE").get(0));
                pairs.put(words(byId, block), words(byId, value));
            }
        }
        // Words starting before the first colon form the key: in "Total due: 42.00" the colon is
        // at index 9, so "Total" (0) and "due:" (6) are the key and "42.00" (11) the value.
        assertEquals(Map.of("Name:", "Jane Doe", "Total due:", "42.00"), pairs);
    }

    @Test
    void analyzeDocumentOfMissingKeyFailsWithServiceError() {
        assertThrows(InvalidS3ObjectException.class, () -> call("analyzeDocument", "forms", "missing.txt"));
    }

    @Test
    void startedAnalysisIsRetrievedByItsJobId() throws Throwable {
        String jobId = (String) call("startDocumentAnalysis", "forms", "form.txt", "arn:aws:sns:us-east-1:123456789012:done",
                "arn:aws:iam::123456789012:role/TextractPublish");
        JsonNode result = new ObjectMapper().readTree((String) call("retrieveDocumentAnalysis", jobId));

        assertEquals("SUCCEEDED", result.get("jobStatus").asText());
        assertEquals(List.of("Name: Jane Doe", "Total due: 42.00"), lines(result.get("blocks")));
    }

    @Test
    void retrieveOfUnknownJobFailsWithServiceError() {
        assertThrows(InvalidJobIdException.class, () -> call("retrieveDocumentAnalysis", "no-such-job"));
    }

    @Test
    void wrongAccessKeyConnectsAndFailsOnFirstOperation() {
        System.setProperty("accessKey", "AKIDWRONG");
        try {
            TextractException e = assertThrows(TextractException.class, () -> call("analyzeDocument", "forms", "form.txt"));
            assertEquals("UnrecognizedClientException", e.awsErrorDetails().errorCode());
        } finally {
            System.setProperty("accessKey", "AKIDTEST");
        }
    }

    @Test
    void disconnectedConnectionRefusesCalls() throws Exception {
        ConnectionProvider<Object> provider = MuleHost.provider();
        Object connection = provider.connect();
        provider.disconnect(connection);

        assertThrows(IllegalStateException.class, () -> MuleHost.call(connection, "analyzeDocument", "forms", "form.txt"));
    }

    /**
     * Opens a fresh provider and connection per operation and disconnects in finally even when the
     * operation throws; unlike MuleHost.main it skips validation.
     */
    private static Object call(String operation, String... args) throws Throwable {
        ConnectionProvider<Object> provider = MuleHost.provider();
        Object connection = provider.connect();
        try {
            return MuleHost.call(connection, operation, args);
        } finally {
            provider.disconnect(connection);
        }
    }

    private static List<String> lines(JsonNode blocks) {
        return StreamSupport.stream(blocks.spliterator(), false).filter(block -> block.get("blockType").asText().equals("LINE"))
                .map(block -> block.get("text").asText()).collect(Collectors.toList());
    }

    private static List<String> related(JsonNode block, String type) {
        return StreamSupport.stream(block.get("relationships").spliterator(), false).filter(r -> r.get("type").asText().equals(type))
                .flatMap(r -> StreamSupport.stream(r.get("ids").spliterator(), false)).map(JsonNode::asText).collect(Collectors.toList());
    }

    /**
     * Joins the CHILD word texts with single spaces, so a value comes back with one space between
     * words whatever the file's spacing was.
     */
    private static String words(Map<String, JsonNode> byId, JsonNode block) {
        return related(block, "CHILD").stream().map(id -> byId.get(id).get("text").asText()).collect(Collectors.joining(" "));
    }
}
