/*
 * Runs synchronous Textract analysis on one document stored in S3 and returns the whole service
 * response as JSON text. The bucket and key become an S3Object, which is wrapped in a Document and
 * sent with a single FORMS feature through the connection's analyzeDocument. The configuration
 * parameter is not read, since the connection carries the client and credentials.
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

import software.amazon.awssdk.services.textract.model.AnalyzeDocumentRequest;
import software.amazon.awssdk.services.textract.model.AnalyzeDocumentResponse;
import software.amazon.awssdk.services.textract.model.Document;
import software.amazon.awssdk.services.textract.model.FeatureType;
import software.amazon.awssdk.services.textract.model.S3Object;

import us.evrerel.connectors.textract.internal.config.TextractConfiguration;
import us.evrerel.connectors.textract.internal.connection.TextractConnection;

public class AnalyzeDocuments {

    private static final I18nMessage NOT_IMPLEMENTED = I18nMessageFactory.createStaticMessage("Operation not implemented");

    /**
     * The result is a JSON string, and strict set to false lets the flow declare a different
     * output media type.
     */
    @MediaType(value = "application/json", strict = false)
    public String analyzeDocument(@Config TextractConfiguration configuration, @Connection TextractConnection connection,
                                  @DisplayName("Bucket name") String bucket, @DisplayName("Key") String key) {
        // S3Object represents Amazon S3 object. It contains only the S3 bucket name and file name.
        S3Object s3Object = S3Object.builder()
                .bucket(bucket)
                .name(key)
                .build();

        // Construct the document that contains the source
        Document document = Document.builder()
                .s3Object(s3Object)
                .build();

        // Only FORMS is requested, so the response holds form key-value blocks but no table, query
        // or signature results; add FeatureType values here to ask for more.
        List<FeatureType> featureTypes = new ArrayList<>();
        // create list of featureType enums
        featureTypes.add(FeatureType.FORMS);
        AnalyzeDocumentRequest req = AnalyzeDocumentRequest.builder()
                .document(document)
                .featureTypes(featureTypes)
                .build();
        // Service or client errors from the SDK are not caught here and reach the caller as
        // thrown; only the JSON conversion below is wrapped.
        AnalyzeDocumentResponse resp = connection.analyzeDocument(req);
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Jackson reads fields of any visibility instead of only public getters, so the JSON
            // mirrors the response object's field names.
            mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            return mapper.writeValueAsString(resp) ;
        } catch (JsonProcessingException e) {
            // The checked Jackson error is rethrown unchecked, with the original kept as its
            // cause.
            throw new RuntimeException(e);
        }
    }

    @MediaType(value = "*/*", strict = false)
    public String analyzeExpense(@Config TextractConfiguration configuration, @Connection TextractConnection connection) {
        throw new MuleRuntimeException(NOT_IMPLEMENTED);
    }

    @MediaType(value = "*/*", strict = false)
    public String analyzeId(@Config TextractConfiguration configuration, @Connection TextractConnection connection) {
        throw new MuleRuntimeException(NOT_IMPLEMENTED);
    }

    @MediaType(value = "*/*", strict = false)
    public String detectDocumentText(@Config TextractConfiguration configuration, @Connection TextractConnection connection) {
        throw new MuleRuntimeException(NOT_IMPLEMENTED);
    }
}
