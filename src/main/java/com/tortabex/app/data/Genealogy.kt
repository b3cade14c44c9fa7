package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import com.tortabex.app.ui.tr

/**
 * The biblical genealogy data, read from the flattened `study/genealogy.tsv`
 * (one person per row). Provides family links (parents/children/line/descendants),
 * the person-chapter mapping (via verse refs, book*1000+chapter), the date range,
 * and the prefix/contains search.
 */
class Genealogy(val people: List<GenPerson>) {

  val byId: Map<Int, GenPerson> = people.associateBy { it.id }

  val children: Map<Int, List<GenPerson>> = buildMap<Int, MutableList<GenPerson>> {
    for (p in people)
      for (par in listOfNotNull(p.father, p.mother)) getOrPut(par) { mutableListOf() }.add(p)
  }.mapValues { (_, v) ->
    v.sortedBy { it.year }
  }

  /** book*1000+chapter -> people. */
  private val byChapter: Map<Int, List<GenPerson>> = buildMap<Int, MutableList<GenPerson>> {
    for (p in people)
      // Dividing a verse ref by 1000 leaves book*1000+chapter, so 1005003 maps to 1005. distinct()
      // lists a person once per chapter.
      for (c in p.verses.map { it / 1000 }.distinct()) getOrPut(c) { mutableListOf() }.add(p)
  }

  val minX: Float = people.minOfOrNull { it.x } ?: 0f
  val maxX: Float = people.maxOfOrNull { it.x } ?: 0f
  val minYear: Int = people.minOfOrNull { it.year } ?: 0
  val maxYear: Int = people.maxOfOrNull { it.year } ?: 0

  fun parents(p: GenPerson): List<GenPerson> = listOfNotNull(p.father, p.mother).mapNotNull { byId[it] }

  /** The direct ancestral line (father, else mother, upward). Defensive against
   *  a malformed parent cycle in the data (a chain that loops would otherwise never end). */
  fun line(p: GenPerson): List<GenPerson> {
    val out = ArrayList<GenPerson>()
    val seen = HashSet<Int>()
    var at: GenPerson? = p
    // seen.add returns false on a revisited id, ending the walk at a parent cycle without
    // repeating anyone.
    while (at != null && seen.add(at.id)) {
      out.add(at)
      val parent = (at.father ?: at.mother)
      at = parent?.let { byId[it] }
    }
    return out
  }

  /** Descendants up to [generations] levels down. */
  fun descendants(p: GenPerson, generations: Int = 3): Set<Int> {
    val out = HashSet<Int>()
    var level = listOf(p)
    repeat(generations) {
      // filter adds each id to out once, so a child reached through both parents, or already
      // reached, is dropped from the next level. The root itself is never counted.
      level = level.flatMap { children[it.id].orEmpty() }.filter { out.add(it.id) }
    }
    return out
  }

  /** People mentioned in a given chapter. */
  fun inChapter(book: Int, chapter: Int): List<GenPerson> =
    byChapter[book * 1000 + chapter].orEmpty().sortedByDescending { it.verses.size }

  fun search(q: String, limit: Int = 30): List<GenPerson> {
    val s = q.trim().lowercase()
    if (s.isEmpty()) return emptyList()
    val starts = people
      .filter { it.title.lowercase().startsWith(s) || it.name.lowercase().startsWith(s) }
      .sortedByDescending { it.verses.size }
    val contains = people
      .filter { it.title.lowercase().contains(s) }
      .sortedByDescending { it.verses.size }
    // distinctBy keeps the first copy, so prefix matches rank ahead of title-only substring
    // matches.
    return (starts + contains).distinctBy { it.id }.take(limit)
  }

  companion object {
    private val loaded = LangCache<Genealogy>(); fun get(context: AppContext): Genealogy = loaded.get {
      // Any read or parse failure yields an empty genealogy rather than throwing.
      val people = runCatching {
        Localized.lines(context, "study/genealogy.tsv").mapNotNull { parse(it) }.toList()
      }.getOrDefault(emptyList())
      Genealogy(people)
    }

    /**
     * Year 0 is 1 BC, so y=0 gives "1 BC" and y=-3 gives "4 BC".
     */
    fun yearLabel(y: Int): String = if (y <= 0) tr("{0} BC", 1 - y) else tr("AD {0}", y)

    /** Parse one flattened genealogy.tsv row; null for comment/short/blank rows. */
    fun parse(line: String): GenPerson? {
      if (line.startsWith("#")) return null
      val f = line.split('\t')
      // A blank line splits into one field and is skipped here.
      if (f.size < 15) return null
      val id = f[0].toIntOrNull() ?: return null
      return GenPerson(
        id,
        f[1],
        f[2],
        f[3] == "F",
        f[4].toIntOrNull(),
        f[5].toIntOrNull(),
        f[6].split(';').mapNotNull { it.toIntOrNull() },
        f[7].toIntOrNull(),
        f[8].toIntOrNull(),
        f[9].toIntOrNull(),
        f[10].toIntOrNull() ?: 0,
        f[11].firstOrNull() ?: 'g',
        f[12].toFloatOrNull() ?: 0f,
        f[13].toLongOrNull(),
        f[14].split(',').mapNotNull { it.toIntOrNull() }.toIntArray(),
      )
    }
  }
}
