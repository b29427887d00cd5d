/*
 * Compares source locations, git references and proto references field by field, with an identity
 * shortcut.
 */
package com.valrenia.platform.values.equals

import com.valrenia.dpl.lang.GitSourceReference
import com.valrenia.dpl.lang.Location
import com.valrenia.dpl.lang.ProtoRef

fun eqGitSourceReference(l: GitSourceReference, r: GitSourceReference) = (l === r) || (eqString(l.path, r.path) && eqString(l.commit, r.commit))

/**
 * An absent source reference matches only another absent one.
 */
fun eqLocation(l: Location, r: Location) = (l === r) || (eqString(l.file, r.file) && eqInt(l.line, r.line) && eqOpt(l.sourceRef, r.sourceRef, ::eqGitSourceReference))

fun eqProtoRef(l: ProtoRef, r: ProtoRef) = (l === r) || eqString(l.id, r.id)
