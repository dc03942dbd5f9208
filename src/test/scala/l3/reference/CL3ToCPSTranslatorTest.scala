package l3
package reference

import org.junit.jupiter.api.Assertions.{assertEquals, assertNotEquals}
import org.junit.jupiter.api.Test

import SymbolicCL3TreeModule.{Tree => CL3Tree, Lit => CL3Lit, If => CL3If, Halt => CL3Halt, FunDef => CL3FunDef, _}
import SymbolicCPSTreeModule.{Tree => CPSTree, _}

/**
  * Translates CL3 trees built by hand and checks the shape of the CPS trees, and how their
  * symbols are wired. A tree of another shape fails the test with a MatchError.
  */
class CL3ToCPSTranslatorTest {
  implicit val pos: Position = Position(1, 1)
  val Seq(a, b, f, g, x, y) = Seq("a", "b", "f", "g", "x", "y") map Symbol.fresh
  val ne: CL3Tree = Prim(L3Ne, Seq(Ident(a), Ident(b)))

  def int(i: Int): CL3Tree = CL3Lit(IntLit(i))
  def bool(b: Boolean): CL3Tree = CL3Lit(BooleanLit(b))

  /** Translates `e` as the body of the function g(x), where it stands in tail position. */
  def inFunction(e: CL3Tree): FunDef =
    CL3ToCPSTranslator(CL3Halt(LetRec(Seq(CL3FunDef(g, Seq(x), e)), Ident(g)))) match {
      case LetF(Seq(fun), Halt(`g`)) => fun
    }

  /**
    * Translates (if c a b) in tail position, checks that both branches return through g's rc,
    * and returns the tree that tests c, with tc and fc.
    */
  def condition(c: CL3Tree): (CPSTree, Symbol, Symbol) = inFunction(CL3If(c, Ident(a), Ident(b))) match {
    case FunDef(_, rc, _, LetC(Seq(CntDef(tc, Seq(), AppC(rc1, Seq(`a`)))),
           LetC(Seq(CntDef(fc, Seq(), AppC(rc2, Seq(`b`)))), t))) =>
      assertEquals(Seq(rc, rc), Seq(rc1, rc2))
      (t, tc, fc)
  }

  @Test def translatesAProgram(): Unit = {
    // (letrec ((f (fun (x) (if (!= x #f) x 0)))) (let ((y (f 1))) (halt y)))
    val fBody = CL3If(Prim(L3Ne, Seq(Ident(x), bool(false))), Ident(x), int(0))
    val program = LetRec(Seq(CL3FunDef(f, Seq(x), fBody)),
      Let(Seq(y -> App(Ident(f), Seq(int(1)))), CL3Halt(Ident(y))))

    CL3ToCPSTranslator(program) match {
      case LetF(Seq(FunDef(`f`, rc, Seq(`x`), fCps)), LetL(i, IntLit(1),
             LetC(Seq(CntDef(c, Seq(r), LetP(`y`, L3Id, Seq(r1), Halt(`y`)))), AppF(`f`, c1, Seq(i1))))) =>
        fCps match {
          case LetC(Seq(CntDef(_, Seq(), AppC(rc1, Seq(`x`)))), LetC(Seq(CntDef(_, Seq(), LetL(_, IntLit(0),
                 AppC(rc2, _)))), LetL(_, BooleanLit(false), If(L3Ne, Seq(`x`, _), _, _)))) =>
            assertEquals(Seq(rc, rc), Seq(rc1, rc2))
        }
        assertEquals(Seq(i, c, r), Seq(i1, c1, r1))
        assertNotEquals(rc, c)
    }
  }

  @Test def endOfProgram(): Unit = {
    CL3ToCPSTranslator(Ident(a)) match {
      case LetL(c, IntLit(0), Halt(c1)) => assertEquals(c, c1)
    }
    // (let ((y (halt 1))) 2): nothing after the halt is built
    CL3ToCPSTranslator(Let(Seq(y -> CL3Halt(int(1))), int(2))) match {
      case LetL(i, IntLit(1), Halt(i1)) => assertEquals(i, i1)
    }
    inFunction(CL3Halt(Ident(x))) match {
      case FunDef(`g`, _, Seq(`x`), Halt(`x`)) =>
    }
  }

  @Test def calls(): Unit = {
    CL3ToCPSTranslator(CL3Halt(App(Ident(f), Seq(Ident(a))))) match {
      case LetC(Seq(CntDef(c, Seq(r), Halt(r1))), AppF(`f`, c1, Seq(`a`))) =>
        assertEquals(Seq(c, r), Seq(c1, r1))
    }
    inFunction(App(Ident(f), Seq(Ident(x)))) match {
      case FunDef(`g`, rc, _, AppF(`f`, rc1, Seq(`x`))) => assertEquals(rc, rc1)
    }
  }

  @Test def ifBranchesMeetInOneContinuation(): Unit = {
    CL3ToCPSTranslator(CL3Halt(CL3If(ne, int(1), int(2)))) match {
      case LetC(Seq(CntDef(ic, Seq(v), Halt(v1))),
             LetC(Seq(CntDef(tc, Seq(), LetL(i, IntLit(1), AppC(ic1, Seq(i1))))),
               LetC(Seq(CntDef(fc, Seq(), LetL(j, IntLit(2), AppC(ic2, Seq(j1))))),
                 If(L3Ne, Seq(`a`, `b`), tc1, fc1)))) =>
        assertEquals(Seq(v, ic, i, ic, j, tc, fc), Seq(v1, ic1, i1, ic2, j1, tc1, fc1))
    }
    // a test primitive as the condition branches on it directly
    condition(ne) match {
      case (If(L3Ne, Seq(`a`, `b`), tc1, fc1), tc, fc) => assertEquals(Seq(tc, fc), Seq(tc1, fc1))
    }
  }

  @Test def letAndLetRec(): Unit = {
    CL3ToCPSTranslator(CL3Halt(Let(Seq(x -> int(1), y -> Ident(x)), Ident(y)))) match {
      case LetL(i, IntLit(1), LetP(`x`, L3Id, Seq(i1), LetP(`y`, L3Id, Seq(`x`), Halt(`y`)))) =>
        assertEquals(i, i1)
    }
    inFunction(Let(Seq(y -> Ident(x)), Ident(y))) match {
      case FunDef(`g`, rc, _, LetP(`y`, L3Id, Seq(`x`), AppC(rc1, Seq(`y`)))) => assertEquals(rc, rc1)
    }
    // f, defined in g's body, returns through its own rc, and the letrec's body through g's
    inFunction(LetRec(Seq(CL3FunDef(f, Seq(y), Ident(y))), Ident(f))) match {
      case FunDef(`g`, rc, _, LetF(Seq(FunDef(`f`, rf, Seq(`y`), AppC(rf1, Seq(`y`)))), AppC(rc1, Seq(`f`)))) =>
        assertEquals(Seq(rf, rc), Seq(rf1, rc1))
        assertNotEquals(rf, rc)
    }
  }

  @Test def primitives(): Unit = {
    CL3ToCPSTranslator(CL3Halt(Prim(L3Id, Seq(Ident(x))))) match {
      case LetP(v, L3Id, Seq(`x`), Halt(v1)) => assertEquals(v, v1)
    }
    inFunction(Prim(L3Id, Seq(Ident(x)))) match {
      case FunDef(`g`, rc, _, LetP(v, L3Id, Seq(`x`), AppC(rc1, Seq(v1)))) => assertEquals(Seq(rc, v), Seq(rc1, v1))
    }
    // a test primitive as a value yields #t or #f; its arguments are evaluated left to right
    CL3ToCPSTranslator(CL3Halt(Prim(L3Ne, Seq(int(1), int(2))))) match {
      case LetC(Seq(CntDef(ic, Seq(v), Halt(v1))),
             LetC(Seq(CntDef(tc, Seq(), LetL(t, BooleanLit(true), AppC(ic1, Seq(t1))))),
               LetC(Seq(CntDef(fc, Seq(), LetL(e, BooleanLit(false), AppC(ic2, Seq(e1))))),
                 LetL(i, IntLit(1), LetL(j, IntLit(2), If(L3Ne, Seq(i1, j1), tc1, fc1)))))) =>
        assertEquals(Seq(v, ic, t, ic, e, i, j, tc, fc), Seq(v1, ic1, t1, ic2, e1, i1, j1, tc1, fc1))
    }
    inFunction(Prim(L3Ne, Seq(Ident(a), Ident(b)))) match {
      case FunDef(`g`, rc, _, LetC(Seq(CntDef(tc, Seq(), LetL(_, BooleanLit(true), AppC(rc1, _)))),
             LetC(Seq(CntDef(fc, Seq(), LetL(_, BooleanLit(false), AppC(rc2, _)))), If(L3Ne, Seq(`a`, `b`), tc1, fc1)))) =>
        assertEquals(Seq(rc, rc, tc, fc), Seq(rc1, rc2, tc1, fc1))
    }
  }

  @Test def conditions(): Unit = {
    // (if (!= a b) #f 1) tests (!= a b) itself, with the continuations swapped
    condition(CL3If(ne, bool(false), int(1))) match {
      case (If(L3Ne, Seq(`a`, `b`), fc1, tc1), tc, fc) => assertEquals(Seq(tc, fc), Seq(tc1, fc1))
    }
    // (if (!= a b) y #f): y, compared with #f, is tested in ec
    condition(CL3If(ne, Ident(y), bool(false))) match {
      case (LetC(Seq(CntDef(ec, Seq(), LetL(n, BooleanLit(false), If(L3Ne, Seq(`y`, n1), tc1, fc1)))),
              If(L3Ne, Seq(`a`, `b`), ec1, fc2)), tc, fc) =>
        assertEquals(Seq(n, tc, fc, ec, fc), Seq(n1, tc1, fc1, ec1, fc2))
    }
    // (if (!= a b) 1 y)
    condition(CL3If(ne, int(1), Ident(y))) match {
      case (LetC(Seq(CntDef(ec, Seq(), LetL(_, _, If(L3Ne, Seq(`y`, _), tc1, fc1)))),
              If(L3Ne, Seq(`a`, `b`), tc2, ec1)), tc, fc) =>
        assertEquals(Seq(tc, fc, ec, tc), Seq(tc1, fc1, ec1, tc2))
    }
  }
}
