package com.ai.ipu.basic.doc;

/**
 * Stand-in for the maker's marker annotation, which is not served.
 */
public @interface NonJavaDoc {
}
