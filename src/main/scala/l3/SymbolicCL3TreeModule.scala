/*
 * Describes the CL3 input to the CPS translator: subexpressions nest as whole trees, and each node
 * takes its position from an implicit Position in scope, so one implicit value serves a whole
 * hand-built tree.
 */
package l3

/**
  * The CL3 program tree, with symbols as names. Every node carries the
  * position of its source.
  */
object SymbolicCL3TreeModule {
  sealed trait Tree {
    def pos: Position
  }

  /**
   * Because pos sits in a second parameter list, it takes no part in case-class equality or
   * matching, so nodes that differ only in position are equal.
   */
  case class Lit(value: CL3Literal)(implicit val pos: Position) extends Tree
  case class Ident(name: Symbol)(implicit val pos: Position) extends Tree
  case class Prim(prim: L3Primitive, args: Seq[Tree])(implicit val pos: Position) extends Tree
  case class Let(bindings: Seq[(Symbol, Tree)], body: Tree)(implicit val pos: Position) extends Tree
  case class LetRec(functions: Seq[FunDef], body: Tree)(implicit val pos: Position) extends Tree
  case class App(fun: Tree, args: Seq[Tree])(implicit val pos: Position) extends Tree
  case class If(cond: Tree, thenE: Tree, elseE: Tree)(implicit val pos: Position) extends Tree
  case class Halt(arg: Tree)(implicit val pos: Position) extends Tree

  case class FunDef(name: Symbol, args: Seq[Symbol], body: Tree)
}
