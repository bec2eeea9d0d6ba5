/*
 * Wraps one AWS SDK Textract client and forwards to it, unchanged, the three Textract calls the
 * operations use. The client is built once in the constructor from a region and a static access
 * and secret key pair. The pooling provider creates one of these per connection and calls
 * invalidate on disconnect. Invalidate closes the client, so no request should follow it on the
 * same connection.
 */
package us.evrerel.connectors.textract.internal.connection;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.textract.TextractClient;
import software.amazon.awssdk.services.textract.model.AnalyzeDocumentRequest;
import software.amazon.awssdk.services.textract.model.AnalyzeDocumentResponse;
import software.amazon.awssdk.services.textract.model.GetDocumentAnalysisRequest;
import software.amazon.awssdk.services.textract.model.GetDocumentAnalysisResponse;
import software.amazon.awssdk.services.textract.model.StartDocumentAnalysisRequest;
import software.amazon.awssdk.services.textract.model.StartDocumentAnalysisResponse;

/**
 * This class represents an extension connection wrapping an AWS Textract client.
 */
public final class TextractConnection {

    private TextractClient client;
    public TextractConnection(String region, String accessKey, String secretKey) {
        // The keys stay fixed for the client's lifetime, so using other credentials needs a new
        // connection.
        AwsBasicCredentials awsCredentials = AwsBasicCredentials.create(accessKey, secretKey);
        // The region text goes to Region.of as given, for example "us-east-1", which is the
        // provider's default.
        this.client = TextractClient.builder()
                .region(Region.of(region))
                .credentialsProvider(StaticCredentialsProvider.create(awsCredentials))
                .build();
    }

    public void invalidate() {
        this.client.close();
    }

    public AnalyzeDocumentResponse analyzeDocument(AnalyzeDocumentRequest req) {
        return this.client.analyzeDocument(req);
    }

    public StartDocumentAnalysisResponse startDocumentAnalysis(StartDocumentAnalysisRequest req) {
        return this.client.startDocumentAnalysis(req);
    }

    public GetDocumentAnalysisResponse getDocumentAnalysis(GetDocumentAnalysisRequest req) {
        return this.client.getDocumentAnalysis(req);
    }
}
