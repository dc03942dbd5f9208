package l3

/**
  * The place in the source that a CL3 tree comes from.
  */
case class Position(line: Int, column: Int)
