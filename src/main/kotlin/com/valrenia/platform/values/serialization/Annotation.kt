/*
 * Maps an Annotation to and from its protobuf message by copying its one annotation field in each
 * direction, with no other data carried.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.Annotation
import com.valrenia.proto.AnnotationOuterClass

internal fun AnnotationOuterClass.Annotation.deserializeAnnotation(): com.valrenia.dpl.lang.Annotation {
    return com.valrenia.dpl.lang.Annotation(annotation)
}

internal fun com.valrenia.dpl.lang.Annotation.serializeAnnotation(): AnnotationOuterClass.Annotation {
    return AnnotationOuterClass.Annotation.newBuilder()
        .setAnnotation(annotation)
        .build()
}
