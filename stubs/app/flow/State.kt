/* Stand-in for the flow states FirstDifferentEmitter compares. */
package app.flow

data class State(val name: String)

object States {
    @JvmField
    val initial = State("initial")
}
