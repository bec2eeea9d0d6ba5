package us.evrerel.connectors.textract.internal.config;

import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;

import us.evrerel.connectors.textract.internal.connection.provider.TextractConnectionProvider;
import us.evrerel.connectors.textract.internal.operation.AnalyzeDocuments;
import us.evrerel.connectors.textract.internal.operation.AsyncAnalyzeDocuments;

/**
 * This class represents an extension configuration, values set in this class are commonly used across multiple
 * operations.
 */
@Operations({AnalyzeDocuments.class, AsyncAnalyzeDocuments.class})
@ConnectionProviders(TextractConnectionProvider.class)
public class TextractConfiguration {}
