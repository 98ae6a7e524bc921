/*
 * Declares an empty final class that nothing can extend.
 */
package com.gallelix.ocr;

public final class ResourceIdsBase {
}
