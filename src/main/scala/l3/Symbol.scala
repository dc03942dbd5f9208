package l3

/**
  * A name in a program tree. Symbols are equal only to themselves, so two
  * symbols with the same name stay distinct.
  */
final class Symbol private (name: String, id: Int) {
  override def toString: String = s"${name}_$id"
}

object Symbol {
  private var counter = 0

  /**
    * Creates a symbol distinct from all others, shown as its name and a number.
    */
  def fresh(name: String): Symbol = {
    counter += 1
    new Symbol(name, counter)
  }
}
