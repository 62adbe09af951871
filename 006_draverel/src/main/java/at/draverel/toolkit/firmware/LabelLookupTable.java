package at.draverel.toolkit.firmware;

/**
 * A label firmware lookup table: four bases with eight steps each. The value of base b and step s
 * is stepSizes[b] * (s + 1), so a value travels as 2 bits of base and 3 bits of step.
 */
public class LabelLookupTable {

	public static final int BASE_COUNT = 4;

	public static final int STEP_COUNT = 8;

	private final int[] stepSizes;

	public LabelLookupTable(int... stepSizes) {
		if (stepSizes.length != BASE_COUNT) {
			throw new IllegalArgumentException("A lookup table needs " + BASE_COUNT + " step sizes");
		}
		this.stepSizes = stepSizes.clone();
	}

	/**
	 * The entry closest to the given value; on a tie the smaller base wins.
	 */
	public LookupTableIndex findClosestMatch(int value) {
		LookupTableIndex closest = null;
		long closestDistance = Long.MAX_VALUE;
		for (int base = 0; base < BASE_COUNT; base++) {
			for (int step = 0; step < STEP_COUNT; step++) {
				long distance = Math.abs((long) stepSizes[base] * (step + 1) - value);
				if (distance < closestDistance) {
					closestDistance = distance;
					closest = new LookupTableIndex(base, step);
				}
			}
		}
		return closest;
	}

	public static class LookupTableIndex {

		private final int baseIndex;

		private final int stepIndex;

		public LookupTableIndex(int baseIndex, int stepIndex) {
			this.baseIndex = baseIndex;
			this.stepIndex = stepIndex;
		}

		public int getBaseIndex() {
			return baseIndex;
		}

		public int getStepIndex() {
			return stepIndex;
		}
	}
}
