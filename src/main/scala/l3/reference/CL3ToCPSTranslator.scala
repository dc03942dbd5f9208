package l3
package reference

/**
  * Converts CL3 code into CPS.
  */
object CL3ToCPSTranslator extends (SymbolicCL3TreeModule.Tree => SymbolicCPSTreeModule.Tree) {
  import SymbolicCL3TreeModule.{
    Tree => CL3Tree,
    Lit => CL3Lit,
    If => CL3If,
    Halt => CL3Halt,
    FunDef => CL3FunDef,
    _
  }
  import SymbolicCPSTreeModule.{
    Tree => CPSTree,
    _
  }

  /**
   * Constructs a CPS tree corresponding to the source CL3 tree.
   */
  def apply(tree: CL3Tree): CPSTree =
    // Once the program finishes without halting, it halts with 0.
    nonTail(tree) { _ =>
      val zName = Symbol.fresh("c0")

      // construct a well-formed CPS program
      LetL(zName, IntLit(0), Halt(zName))
    }

  /**
    * Recursively constructs a CPS tree corresponding to the source CL3 tree
    * in a non-tail position.
    *
    * @param tree the CL3 tree to be converted to CPS
    * @param ctx  the CPS tree that will use the symbol containing the value of
    *             the source CL3 tree.
    * @return     a CPS tree
    */
  private def nonTail(tree: CL3Tree)(ctx: Symbol => CPSTree): CPSTree = {
    implicit val pos = tree.pos

    tree match {
      case l: CL3Lit =>
        val i = Symbol.fresh("i")
        LetL(i, l.value, ctx(i))

      case Ident(name) =>
        ctx(name)

      // A test primitive can only branch in CPS. As a value it is rewritten as an if that yields
      // #t or #f.
      case Prim(p: L3TestPrimitive, _) =>
        nonTail(CL3If(tree, CL3Lit(BooleanLit(true)), CL3Lit(BooleanLit(false)))) (ctx)

      case Prim(p: L3ValuePrimitive, args) =>
        val v = Symbol.fresh("v")

        nonTail_*(args) { as =>
          LetP(v, p, as, ctx(v))
        }

      case Let(Seq(), body) =>
        nonTail(body)(ctx)

      // Bindings are translated one at a time, so each value can see the names bound before it.
      // L3Id keeps the source name bound to the value's symbol.
      case Let((name, value) +: bs, body) =>
        nonTail(value) { v =>
          LetP(name, L3Id, Seq(v), nonTail(Let(bs, body)) (ctx))
        }

      case LetRec(fs, e) =>
        val fs1 = fs map { f =>
          // Each function gets its own return continuation, and its body is translated in tail
          // position against it.
          val rc = Symbol.fresh("rc")

          FunDef(f.name, rc, f.args, tail(f.body, rc))
        }

        LetF(fs1, nonTail(e) (ctx))

      case App(f, args) =>
        val r = Symbol.fresh("r")

        nonTail(f) { f =>
          nonTail_*(args) { as =>
            // The return continuation receives the call result as r, and ctx continues from there.
            tempLetC("rc", Seq(r), ctx(r))  { rc =>
              AppF(f, rc, as)
            }
          }
        }

      case CL3If(condE, thenE, elseE) =>
        val v = Symbol.fresh("v")

        // Both branches pass their value to the single continuation ic, so ctx is built only once
        // and no code after the if is duplicated.
        tempLetC("ic", Seq(v), ctx(v))  { ic =>
          tempLetC("tc", Seq(), tail(thenE, ic))  { tc =>
            tempLetC("fc", Seq(), tail(elseE, ic))  { fc =>
              cond(condE, tc, fc)
            }
          }
        }

      case CL3Halt(e) =>
        nonTail(e) { x => Halt(x) }
    }
  }

  /**
    * Applies the `nonTail` translation to a sequence of CL3 trees.
    *
    * @see [[nonTail]]
    */
  private def nonTail_*(trees: Seq[CL3Tree])(ctx: Seq[Symbol] => CPSTree): CPSTree = trees match {
    case Seq() =>
      ctx(Seq())

    case t +: ts =>
      // Arguments are evaluated left to right. An empty sequence passes an empty Seq to ctx.
      nonTail(t) { tSym =>
        nonTail_*(ts) { tSyms =>
          ctx(tSym +: tSyms)
        }
      }
  }

  /**
    * Recursively constructs a CPS tree corresponding to the source CL3 tree
    * in a tail position.
    *
    * @param tree the CL3 tree to be converted to CPS
    * @param c    the symbol of the current return continuation.
    * @return     a CPS tree
    */
  private def tail(tree: CL3Tree, c: Symbol): CPSTree = {
    implicit val pos = tree.pos

    tree match {
      case l: CL3Lit =>
        val i = Symbol.fresh("i")
        LetL(i, l.value, AppC(c, Seq(i)))

      case Ident(name) =>
        AppC(c, Seq(name))

      // Same rewriting as in nonTail, but the resulting if returns through c.
      case Prim(p: L3TestPrimitive, _) =>
        tail(CL3If(tree, CL3Lit(BooleanLit(true)), CL3Lit(BooleanLit(false))), c)

      case Prim(p: L3ValuePrimitive, args) =>
        val v = Symbol.fresh("v")

        nonTail_*(args) { as =>
          LetP(v, p, as, AppC(c, Seq(v)))
        }

      case Let(Seq(), body) =>
        tail(body, c)

      case Let((name, value) +: xs, body) =>
        nonTail(value) { v =>
          LetP(name, L3Id, Seq(v), tail(Let(xs, body), c))
        }

      case LetRec(fs, e) =>
        val fs1 = fs map { f =>
          val rc = Symbol.fresh("rc")
          FunDef(f.name, rc, f.args, tail(f.body, rc))
        }

        LetF(fs1, tail(e, c))

      case App(f, args) =>
        // In tail position the call reuses c, so no new continuation is created.
        nonTail(f) { f =>
          nonTail_*(args) { as =>
            AppF(f, c, as)
          }
        }

      case CL3If(condE, thenE, elseE) =>
        tempLetC("tc", Seq(), tail(thenE, c))  { tc =>
          tempLetC("fc", Seq(), tail(elseE, c))  { fc =>
            cond(condE, tc, fc)
          }
        }

      case CL3Halt(e) =>
        nonTail(e) { x => Halt(x) }
    }
  }

  /**
    * Recursively constructs a CPS tree to evaluate conditionals.
    *
    * @param tree    the tree corresponding to the boolean value to be tested
    * @param trueC   the true continuation
    * @param falseC  the false continuation
    * @return        a CPS tree
    */
  private def cond(tree: CL3Tree, trueC: Symbol, falseC: Symbol): CPSTree = {
    implicit val pos = tree.pos

    // #f selects the false continuation, any other literal the true one
    def litToCont(l: CL3Literal): Symbol =
      if (l == BooleanLit(false)) falseC else trueC

    tree match {
      // A nested if whose branches are both literals never builds a value. Each literal just picks
      // trueC or falseC, so (if (if a #t #f) ...) tests a directly.
      case CL3If(condE, CL3Lit(tl), CL3Lit(fl)) =>
        cond(condE, litToCont(tl), litToCont(fl))

      // The then-branch is tested under the outer continuations through ec. The literal
      // else-branch jumps straight to the continuation its value selects.
      case CL3If(condE, thenE, CL3Lit(l)) =>
        tempLetC("ec", Seq(), cond(thenE, trueC, falseC)) { ec =>
          cond(condE, ec, litToCont(l))
        }

      case CL3If(condE, CL3Lit(l), elseE) =>
        tempLetC("ec", Seq(), cond(elseE, trueC, falseC)) { ec =>
          cond(condE, litToCont(l), ec)
        }

      case Prim(p: L3TestPrimitive, args) =>
        nonTail_*(args) { as =>
          If(p, as, trueC, falseC)
        }

      // Any other value counts as true only if it differs from #f, so it is compared with a fresh
      // #f literal using L3Ne.
      case other =>
        nonTail(other) { oSym =>
          nonTail(CL3Lit(BooleanLit(false))) { nSym =>
            If(L3Ne, Seq(oSym, nSym), trueC, falseC)
          }
        }
    }
  }

  /**
    * Constructs a LetC in which the continuation is going to be used only once,
    * to avoid administrative redexes. Effectively, it performs a beta-expansion
    * on the `body` on the fly.
    *
    * To prevent errors due to shadowing of continuation names, this function
    * creates a fresh name for the temporary continuation. Hence, the body must
    * be constructed using the symbol passed as a parameter to the context that
    * builds the body.
    *
    * @param cName the user-provided, pre-fresh-renaming name of the continuation
    * @param args  the formal parameters of the continuation
    * @param cBody the body of the continuation. Must be closed under the context
    *              defined by the current scope plus the `args`
    * @param body  the context in which the newly defined continuation is going
    *              to be used. Provides the fresh name of the continuation as
    *              argument
    * @return      a LetC tree with the provided arguments and a temporary name
    */
  private def tempLetC(cName: String, args: Seq[SymbolicCPSTreeModule.Name], cBody: CPSTree)
                      (body: SymbolicCPSTreeModule.Name => CPSTree): CPSTree = {
    val cSym = Symbol.fresh(cName)

    LetC(Seq(CntDef(cSym, args, cBody)), body(cSym))
  }
}
