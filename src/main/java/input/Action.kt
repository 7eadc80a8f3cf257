package input

/** An action a ViewController dispatches. */
interface Action
