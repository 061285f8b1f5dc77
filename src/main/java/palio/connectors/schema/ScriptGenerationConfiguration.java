package palio.connectors.schema;

/**
 * Settings of an instance for schema script generation, passed along to the generator. It holds
 * no settings yet: every instance generates the same scripts.
 */
public class ScriptGenerationConfiguration {
}
