/** арифметика с фиксированной точкой 16.16 */
final class Fixed
{
	/**
	 * ONE_DEGREE is 205887 divided by 180 in 16.16 form, so toDegrees divides an angle by it and
	 * drops the 16 fraction bits to give whole units.
	 */
	public static final int ONE_DEGREE = div(205887, toFIX(180));

	public final static int toDegrees(int radians)
	{
		return toInt(div(radians, ONE_DEGREE));
	}

	private static int toInt(int value)
	{
		return value >> 16;
	}

	private static int toFIX(int a)
	{
		return a << 16;
	}

	/**
	 * The 64-bit product keeps the high bits, and the shift right by 16 restores the 16.16 scale;
	 * for example 2.0 * 1.5 is 131072 * 98304 >> 16 = 196608, which is 3.0.
	 */
	public static int mul(int a, int b)
	{
		long x = (long) a * b;
		return (int) (x >> 16);
	}

	/**
	 * Shifting the dividend left by 32 and the quotient right by 16 leaves 16 fraction bits; for
	 * example div(65536, 131072) gives 2^48 / 2^17 = 2^31, then >> 16 gives 32768, which is 0.5; b
	 * of zero throws ArithmeticException.
	 */
	public static int div(int a, int b)
	{
		long a2 = ((long) a) << 32;
		long r = a2 / b;
		return (int) (r >> 16);
	}

	/**
	 * Newton's method starts at (a + 1.0) / 2 and averages x with a / x eight times; for a = 0 the
	 * value only halves, so div is never handed a zero.
	 */
	public static int sqrt(int a)
	{
		int x = (a + Fixed.toFIX(1)) >> 1;
		int i = 0;

		for (; i < 8; i++)
			x = (x + Fixed.div(a, x)) >> 1;

		return x;
	}

	/**
	 * Inputs from 0 to 411774 are folded into 0..102943 by mirror or shift, with c carrying the
	 * sign, and then the odd polynomial angle * (1 - 10882/65536 x² + 498/65536 x⁴) is applied.
	 */
	public static int sin(int angle)
	{
		if (angle == 0 || angle == 205887)
			return 0;

		int c = 1;

		if (angle > 102943 && angle <= 205887)
			angle = 205887 - angle;

		else if (angle > 205887 && angle <= 308830)
		{
			angle = angle - 205887;
			c = -1;
		}

		else if (angle > 308830)
		{
			angle = 411774 - angle;
			c = -1;
		}

		int sq = mul(angle, angle);
		int poly = mul(mul(498, sq) - 10882, sq) + 65536;
		return c * mul(poly, angle);
	}

	/**
	 * Uses the same quarter folding as sin, but with the even polynomial 1 - 32551/65536 x² +
	 * 2328/65536 x⁴.
	 */
	public static int cos(int angle)
	{
		if (angle == 102943)
			return 0;

		int c = 1;

		if (angle > 102943 && angle <= 205887)
		{
			angle = 205887 - angle;
			c = -1;
		}

		else if (angle > 102943 && angle <= 308830)
		{
			angle = angle - 205887;
			c = -1;
		}

		else if (angle > 308830)
			angle = 411774 - angle;

		angle = mul(angle, angle);
		angle = mul(mul(2328, angle) - 32551, angle) + 65536;
		angle *= c;
		return angle;
	}

	/**
	 * Negative input is mirrored as 205887 - acos(-a); otherwise the result is sqrt(1 - a) times a
	 * cubic in a.
	 */
	public static int acos(int a)
	{
		if (a < 0) return 205887 - acos(-a);
		int root = sqrt(65536 - a);
		a = mul(root, mul(mul(mul(-1228, a) + 4866, a) - 13901, a) + 102939);
		return a;
	}

	/**
	 * Subtracts the acos approximation from 102943, and negative input uses odd symmetry.
	 */
	public static int asin(int a)
	{
		if (a < 0) return -asin(-a);
		int root = sqrt(65536 - a);
		a = 102943 - mul(root, mul(mul(mul(-1228, a) + 4866, a) - 13901, a) + 102939);
		return a;
	}
}
