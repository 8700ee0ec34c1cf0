package com.huawei.snap.chat.agent.askagent.codemate.core;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.InputFormat;
import com.networknt.schema.Schema;
import com.networknt.schema.SchemaRegistry;
import com.networknt.schema.dialect.Dialects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation for declarative tools.
 * Provides common functionality for tool metadata and invocation creation.
 * 
 * <p>Includes JSON Schema validation for tool parameters based on the
 * parameter schema definition.
 *
 */
public abstract class BaseDeclarativeTool<P, R extends ToolResult>
        implements ToolBuilder<P, R> {

    private static final Logger logger = LoggerFactory.getLogger(BaseDeclarativeTool.class);

    protected final String name;
    protected final String displayName;
    protected final String description;
    protected final ToolKind kind;
    protected final Map<String, Object> parameterSchema;
    protected final boolean canStream;
    
    // JSON ObjectMapper for JSON handling
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    
    static {
        // Leave null values out of serialized JSON
        OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }
    
    // Cached compiled JSON Schema
    private static final SchemaRegistry SCHEMA_REGISTRY;
    /**
     * volatile so the double-checked lazy compile in getCompiledSchema publishes a fully built
     * schema to other threads.
     */
    private volatile Schema compiledSchema;
    
    // Validation enabled flag
    private boolean schemaValidationEnabled = true;
    
    static {
        // Initialize the JSON Schema registry with Draft 7
        SCHEMA_REGISTRY = SchemaRegistry.withDialect(Dialects.getDraft7());
    }
    
    protected BaseDeclarativeTool(String name, String displayName, String description,
                                  ToolKind kind, Map<String, Object> parameterSchema) {
        this(name, displayName, description, kind, parameterSchema, false);
    }

    protected BaseDeclarativeTool(String name, String displayName, String description,
                                  ToolKind kind, Map<String, Object> parameterSchema, boolean canStream) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.kind = kind;
        this.parameterSchema = parameterSchema;
        this.canStream = canStream;
    }
    
    /**
     * Schema errors short-circuit, so validateParams in subclasses only sees input that matched
     * the schema.
     */
    @Override
    public ValidationResult validate(P params) {
        // First validate the JSON schema
        ValidationResult schemaResult = validateSchema(params);
        if (!schemaResult.isValid()) {
            return schemaResult;
        }
        
        // Then validate custom business logic
        return validateParams(params);
    }
    
    /**
     * Validate the parameters against the JSON Schema.
     * This is called automatically by {@link #validate(Object)}.
     * 
     * @param params The parameters to validate.
     * @return ValidationResult indicating whether params are valid.
     */
    protected ValidationResult validateSchema(P params) {
        if (!schemaValidationEnabled) {
            return ValidationResult.valid();
        }
        
        // A null or empty schema means any params pass, including null.
        if (parameterSchema == null || parameterSchema.isEmpty()) {
            return ValidationResult.valid();
        }
        
        try {
            // Get or compile the schema
            Schema schema = getCompiledSchema();
            // A schema that fails to compile lets every call pass unchecked. Failures are not
            // cached: compiledSchema stays null, so each validate tries to compile again.
            if (schema == null) {
                logger.warn("Failed to compile JSON Schema for tool: {}", name);
                return ValidationResult.valid(); // Skip validation if schema compilation failed
            }
            
            // Convert parameters to JSON node
            JsonNode paramsNode = convertParamsToJsonNode(params);
            // Null here means conversion threw. Null params never get here, because they become an
            // empty object, which then meets the schema's required-field checks.
            if (paramsNode == null) {
                return ValidationResult.error("Failed to convert parameters to JSON");
            }
            
            // Validate
            String paramsJson = paramsNode.toString();
            // The node is serialized back to a string because the validator is given JSON text
            // with InputFormat.JSON.
            List<com.networknt.schema.Error> errors = schema.validate(paramsJson, InputFormat.JSON);
            
            if (errors.isEmpty()) {
                logger.debug("Schema validation passed for tool: {}", name);
                return ValidationResult.valid();
            }
            
            // Format validation errors
            List<String> errorMessages = new ArrayList<>();
            for (com.networknt.schema.Error error : errors) {
                String message = formatValidationError(error);
                errorMessages.add(message);
            }
            
            logger.debug("Schema validation failed for tool: {}, errors: {}", name, errorMessages);
            return ValidationResult.errors(errorMessages);
            
        } catch (Exception e) {
            logger.error("Schema validation error for tool: {}", name, e);
            return ValidationResult.error("Schema validation error: " + e.getMessage());
        }
    }
    
    /**
     * Get or compile the JSON Schema for this tool.
     */
    private Schema getCompiledSchema() {
        // Double-checked locking on this instance; the schema is compiled at most once per tool
        // once it succeeds.
        if (compiledSchema == null) {
            synchronized (this) {
                if (compiledSchema == null) {
                    try {
                        // Convert Map to JSON string
                        JsonNode schemaNode = OBJECT_MAPPER.valueToTree(parameterSchema);
                        String schemaJson = schemaNode.toString();
                        
                        // Compile the schema
                        compiledSchema = SCHEMA_REGISTRY.getSchema(schemaJson, InputFormat.JSON);
                        logger.debug("Compiled JSON Schema for tool: {}", name);
                    } catch (Exception e) {
                        logger.error("Failed to compile JSON Schema for tool: {}", name, e);
                    }
                }
            }
        }
        return compiledSchema;
    }
    
    /**
     * Convert parameters object to JsonNode.
     */
    private JsonNode convertParamsToJsonNode(P params) {
        if (params == null) {
            return OBJECT_MAPPER.createObjectNode();
        }
        
        try {
            // If params is already a Map, create ObjectNode directly
            if (params instanceof Map) {
                return OBJECT_MAPPER.valueToTree(params);
            }
            // Otherwise, serialize and deserialize to convert to JsonNode
            String json = OBJECT_MAPPER.writeValueAsString(params);
            return OBJECT_MAPPER.readTree(json);
        } catch (Exception e) {
            logger.error("Failed to convert params to JsonNode: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Format a validation error into a readable message.
     */
    private String formatValidationError(com.networknt.schema.Error error) {
        String message = error.getMessage();
        if (message == null) {
            return "Unknown validation error";
        }
        
        // Try to extract the property path
        if (message.startsWith("$.")) {
            message = message.substring(2); // Remove leading "$."
        } else if (message.startsWith("$:")) {
            message = message.substring(2).trim(); // Remove leading "$:"
        }
        
        return message;
    }

    /**
     * Custom validation logic. Override in subclasses for additional validation.
     * This is called after schema validation passes.
     * Default implementation returns valid.
     * 
     * @param params The parameters to validate.
     * @return ValidationResult indicating whether params are valid.
     */
    protected ValidationResult validateParams(P params) {
        return ValidationResult.valid();
    }

    /**
     * No validation happens here; callers must call validate before build to get checks.
     */
    @Override
    public ToolInvocation<P, R> build(P params) throws ValidationException {
        // We only create the invocation here
        return createInvocation(params);
    }

    /**
     * Create a new invocation instance. Must be implemented by subclasses.
     */
    protected abstract ToolInvocation<P, R> createInvocation(P params);

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public ToolKind getKind() {
        return kind;
    }

    @Override
    public Map<String, Object> getParameterSchema() {
        return parameterSchema;
    }

    public boolean canStreamOutput() {
        return canStream;
    }
    
    /**
     * Check if schema validation is enabled.
     * 
     * @return true if schema validation is enabled
     */
    public boolean isSchemaValidationEnabled() {
        return schemaValidationEnabled;
    }

}
