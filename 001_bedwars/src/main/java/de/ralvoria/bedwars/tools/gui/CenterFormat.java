package de.ralvoria.bedwars.tools.gui;

/**
 * How the items of a row are arranged when a GUI formats it. Gaps between the items are always
 * closed first; the order of the items stays.
 */
public enum CenterFormat {

	/**
	 * The items stand next to each other, the group in the middle of the row. Where the free space
	 * can't be split in halves, the group sits one slot nearer to the start.
	 */
	ALIGNED,

	/**
	 * Like {@link #ALIGNED}, but where the free space can't be split in halves, the middle slot is
	 * left empty, so that the two halves of the row mirror each other.
	 */
	CENTRALIZED,

	/**
	 * The items are spread evenly over the row: each stands in the middle of an equal share of it,
	 * e.g. three items in nine slots take the slots 1, 4 and 7.
	 */
	CENTRALIZED_EVEN;

	/**
	 * Where the items go.
	 *
	 * @param count how many items there are
	 * @param width how many slots the row has
	 * @return for each item, its slot counted from the start of the row
	 */
	public int[] getPositions(int count, int width) {
		// Zero items give an empty array.
		if (count > width)
			throw new IllegalArgumentException("more items (" + count + ") than slots (" + width + ")");

		final int[] positions = new int[count];

		switch (this) {
		case ALIGNED: {
			// E.g. four items in nine slots: start 2, slots 2 to 5; four in eight: start 2 as
			// well, which leaves two slots free at the start and two at the end.
			final int start = (width - count) / 2;

			for (int i = 0; i < count; i++)
				positions[i] = start + i;

			break;
		}

		case CENTRALIZED: {
			if ((width - count) % 2 == 0 || count + 1 > width) {
				final int start = (width - count) / 2;

				for (int i = 0; i < count; i++)
					positions[i] = start + i;
			} else {
				// one empty slot in the middle; the halves left and right of it
				final int start = (width - count - 1) / 2;
				final int middle = width / 2;

				for (int i = 0; i < count; i++) {
					final int pos = start + i;

					positions[i] = pos >= middle ? pos + 1 : pos;
				}
			}

			break;
		}

		case CENTRALIZED_EVEN: {
			for (int i = 0; i < count; i++)
				positions[i] = (int) Math.floor((i + 0.5D) * width / count);

			break;
		}
		}

		return positions;
	}
}
