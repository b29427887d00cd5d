package com.valrenia.platform.values.serialization

/**
 * The id names an entry that the message's type table does not hold.
 */
class TypeIdNotFoundException(typeId: Int) : Exception("Type id $typeId not found in the types table")
