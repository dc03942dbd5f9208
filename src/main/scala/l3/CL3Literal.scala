package l3

/**
  * A literal value of CL3, kept as it is in CPS.
  */
sealed trait CL3Literal

case class IntLit(value: Int) extends CL3Literal
case class BooleanLit(value: Boolean) extends CL3Literal
