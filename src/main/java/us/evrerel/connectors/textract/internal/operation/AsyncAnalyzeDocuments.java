/*
 * Starts asynchronous Textract form analysis of a document in S3 and later fetches its results, in
 * two separate operations. The only link between them is the job id, which the caller carries from
 * one to the other. Nothing is kept between calls, and the configuration parameter is not read.
 * Results come back as the service response serialized by Jackson with field visibility, the same
 * way as the synchronous analyzeDocument.
 */
package us.evrerel.connectors.textract.internal.operation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessage;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

import software.amazon.awssdk.services.textract.model.DocumentLocation;
import software.amazon.awssdk.services.textract.model.FeatureType;
import software.amazon.awssdk.services.textract.model.GetDocumentAnalysisRequest;
import software.amazon.awssdk.services.textract.model.GetDocumentAnalysisResponse;
import software.amazon.awssdk.services.textract.model.NotificationChannel;
import software.amazon.awssdk.services.textract.model.S3Object;
import software.amazon.awssdk.services.textract.model.StartDocumentAnalysisRequest;
import software.amazon.awssdk.services.textract.model.StartDocumentAnalysisResponse;

import us.evrerel.connectors.textract.internal.config.TextractConfiguration;
import us.evrerel.connectors.textract.internal.connection.TextractConnection;

/**
 * Asynchronous flow: startDocumentAnalysis returns a job id and gives Textract an SNS topic for
 * the completion notice, with the IAM role that lets Textract publish to it.
 * retrieveDocumentAnalysis then fetches results for that id.
 */
public class AsyncAnalyzeDocuments {

    private static final I18nMessage NOT_IMPLEMENTED = I18nMessageFactory.createStaticMessage("Operation not implemented");

    /**
     * Returns the job's analysis response as JSON; calling it before the job finishes yields the
     * job status without the finished result.
     */
    @MediaType(value = "application/json", strict = false)
    public String retrieveDocumentAnalysis(@Config TextractConfiguration configuration, @Connection TextractConnection connection, String jobId) {
        // At most 1000 blocks come back per call and no next token is sent, so this always fetches
        // the first page. The response's nextToken, present in the JSON, marks any further page.
        GetDocumentAnalysisRequest analysisRequest = GetDocumentAnalysisRequest.builder()
                .jobId(jobId)
                .maxResults(1000)
                .build();
        // Errors from the SDK, such as an unknown job id, propagate uncaught.
        GetDocumentAnalysisResponse resp = connection.getDocumentAnalysis(analysisRequest);
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Fields of any visibility are serialized, which gives the same output shape as the
            // synchronous operation.
            mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            return mapper.writeValueAsString(resp);
        } catch (JsonProcessingException e) {
            // Wraps the checked Jackson error unchecked, keeping it as the cause.
            throw new RuntimeException(e);
        }
    }


    @MediaType(value = "*/*", strict = false)
    public String retrieveDocumentTextDetection(@Config TextractConfiguration configuration, @Connection TextractConnection connection) {
        throw new MuleRuntimeException(NOT_IMPLEMENTED);
    }

    @MediaType(value = "*/*", strict = false)
    public String retrieveExpenseAnalysis(@Config TextractConfiguration configuration, @Connection TextractConnection connection) {
        throw new MuleRuntimeException(NOT_IMPLEMENTED);
    }

    @MediaType(value = "*/*", strict = false)
    public String retrieveLendingAnalysis(@Config TextractConfiguration configuration, @Connection TextractConnection connection) {
        throw new MuleRuntimeException(NOT_IMPLEMENTED);
    }

    /**
     * Sends the start request and returns only the job id. The SNS topic ARN and role ARN are
     * passed to Textract as given, without checks here.
     */
    @MediaType(value = "*/*", strict = false)
    public String startDocumentAnalysis(@Config TextractConfiguration configuration, @Connection TextractConnection connection,
                                        @DisplayName("Bucket name") String bucket, @DisplayName("Key") String key,
                                        @DisplayName("sNS ARN") String snsARN, @DisplayName("Role ARN") String roleARN) {
        // S3Object represents Amazon S3 object. It contains only the S3 bucket name and file name.
        S3Object s3Object = S3Object.builder()
                .bucket(bucket)
                .name(key)
                .build();
        // The asynchronous API takes a DocumentLocation rather than the Document used by the
        // synchronous call, so the same S3Object is wrapped differently here.
        DocumentLocation location = DocumentLocation.builder()
                .s3Object(s3Object)
                .build();
        // Textract posts the job's completion status to this topic, assuming the given role in
        // order to publish.
        NotificationChannel snsChannel = NotificationChannel.builder()
                .snsTopicArn(snsARN)
                .roleArn(roleARN)
                .build();

        List<FeatureType> featureTypes = new ArrayList<>();
        // Only FORMS is requested, matching the synchronous operation, so the later results hold
        // form key-value blocks.
        featureTypes.add(FeatureType.FORMS);

        // Create Document Analysis request
        StartDocumentAnalysisRequest request = StartDocumentAnalysisRequest.builder()
                .documentLocation(location)
                .featureTypes(featureTypes)
                .notificationChannel(snsChannel)
                .build();

        // Start analyzing the document
        StartDocumentAnalysisResponse resp = connection.startDocumentAnalysis(request);
        // Pass this id to retrieveDocumentAnalysis; it is the only link between the two calls.
        return resp.jobId();
    }

    @MediaType(value = "*/*", strict = false)
    public String startDocumentTextDetection(@Config TextractConfiguration configuration, @Connection TextractConnection connection) {
        throw new MuleRuntimeException(NOT_IMPLEMENTED);
    }

    @MediaType(value = "*/*", strict = false)
    public String startExpenseAnalysis(@Config TextractConfiguration configuration, @Connection TextractConnection connection) {
        throw new MuleRuntimeException(NOT_IMPLEMENTED);
    }

    @MediaType(value = "*/*", strict = false)
    public String startLendingAnalysis(@Config TextractConfiguration configuration, @Connection TextractConnection connection) {
        throw new MuleRuntimeException(NOT_IMPLEMENTED);
    }

    private class AsyncAnalysisResult {
        private Boolean isCompleted;

    }
}
