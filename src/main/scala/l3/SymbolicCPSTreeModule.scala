/*
 * Holds the translator's output, where arguments are Names and never subtrees, so each value must
 * first be bound by a binder such as LetL, LetP or a continuation parameter, and every tree ends
 * in AppC, AppF, If or Halt.
 */
package l3

/**
  * The CPS program tree, with symbols as names.
  */
object SymbolicCPSTreeModule {
  type Name = Symbol

  sealed trait Tree

  case class LetL(name: Name, value: CL3Literal, body: Tree) extends Tree
  case class LetP(name: Name, prim: L3ValuePrimitive, args: Seq[Name], body: Tree) extends Tree
  case class LetC(cnts: Seq[CntDef], body: Tree) extends Tree
  case class LetF(funs: Seq[FunDef], body: Tree) extends Tree
  case class AppC(cnt: Name, args: Seq[Name]) extends Tree
  case class AppF(fun: Name, retC: Name, args: Seq[Name]) extends Tree
  case class If(cond: L3TestPrimitive, args: Seq[Name], thenC: Name, elseC: Name) extends Tree
  case class Halt(arg: Name) extends Tree

  case class CntDef(name: Name, args: Seq[Name], body: Tree)
  case class FunDef(name: Name, retC: Name, args: Seq[Name], body: Tree)
}
