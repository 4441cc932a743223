/*
 * Declares an empty final class with no fields, methods or constructors, so no class can extend
 * it.
 */
package link.qingzhou.pad.andserver.plugin.generator;

public final class Ihlecgjigx {
}
