/*
 * Orders QuestionEntity values by ascending id, using the natural compareTo of the id.
 */
package com.example.data.repository

class QuestionIdComparator : Comparator<com.example.data.local.QuestionEntity> {
    override fun compare(a: com.example.data.local.QuestionEntity, b: com.example.data.local.QuestionEntity): Int {
        return a.id.compareTo(b.id)
    }
}
