package l3

/**
  * A primitive of L3: a value primitive produces a value, a test primitive
  * only branches.
  */
sealed trait L3Primitive
sealed trait L3ValuePrimitive extends L3Primitive
sealed trait L3TestPrimitive extends L3Primitive

/** The identity: yields its only argument. */
case object L3Id extends L3ValuePrimitive

/** Not equal: holds when its two arguments differ. */
case object L3Ne extends L3TestPrimitive
