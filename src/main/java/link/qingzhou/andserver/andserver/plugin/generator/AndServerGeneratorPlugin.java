/*
 * Declares an empty class with no fields, methods or behavior.
 */
package link.qingzhou.andserver.andserver.plugin.generator;

/**
 * Final, so nothing can subclass it; only the implicit constructor exists.
 */
public final class AndServerGeneratorPlugin {
}
