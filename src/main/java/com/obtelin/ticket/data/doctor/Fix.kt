package com.obtelin.ticket.data.doctor

/** Une réparation ; [run] l'applique et rend un compte rendu. */
class Fix(
    val label: String,
    val assisted: Boolean = false,
    val explain: String = "",
    val run: suspend () -> String
)
