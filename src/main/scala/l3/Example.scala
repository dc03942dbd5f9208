package l3

import SymbolicCL3TreeModule._

/**
  * Translates a small CL3 program, built by hand, to CPS and prints both.
  */
object Example {
  def main(args: Array[String]): Unit = {
    implicit val pos: Position = Position(1, 1)
    val f = Symbol.fresh("f")
    val x = Symbol.fresh("x")
    val y = Symbol.fresh("y")

    // (letrec ((f (fun (x) (if (!= x #f) x 0))))
    //   (let ((y (f 1))) (halt y)))
    val body = If(Prim(L3Ne, Seq(Ident(x), Lit(BooleanLit(false)))), Ident(x), Lit(IntLit(0)))
    val program =
      LetRec(Seq(FunDef(f, Seq(x), body)),
        Let(Seq(y -> App(Ident(f), Seq(Lit(IntLit(1))))), Halt(Ident(y))))

    println(s"CL3: $program")
    println(s"CPS: ${reference.CL3ToCPSTranslator(program)}")
  }
}
