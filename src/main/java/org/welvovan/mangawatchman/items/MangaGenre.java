package org.welvovan.mangawatchman.items;

/**
 * The ordinal is what the database and the export store: new genres go at the end only.
 */
public enum MangaGenre {
	ACTION, ADVENTURE, COMEDY, DRAMA, FANTASY, HORROR, MYSTERY, ROMANCE, SCI_FI, SLICE_OF_LIFE,
	SPORTS, SUPERNATURAL, THRILLER, HISTORICAL, PSYCHOLOGICAL, SCHOOL_LIFE, MARTIAL_ARTS, MECHA,
	TRAGEDY, ISEKAI, SHOUNEN, SHOUJO, SEINEN, JOSEI, ADULT;

	/**
	 * Adds the genre that the text names, with spaces or dashes for the underscores ("sci-fi",
	 * "slice of life"); false when it names none.
	 */
	public static boolean addGenreFromString(BaseMangaItem manga, String text) {
		String name = text.trim().toUpperCase().replace(' ', '_').replace('-', '_');
		for (MangaGenre genre : values()) {
			if (genre.name().equals(name)) {
				manga.addGenre(genre);
				return true;
			}
		}
		return false;
	}
}
