package app.state

/** A mutable holder for one value shared between threads. */
class CounterBox(@Volatile var value: Any?)
