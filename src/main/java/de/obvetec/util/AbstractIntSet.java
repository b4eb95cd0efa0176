/*
 * Base for int sets that routes each binary set operation by concrete class. When the argument has
 * exactly this set's runtime class, or, and, andNot and xor call the subclass's optimized version;
 * otherwise they call the matching static two-set method. equals and hashCode rest on cardinality,
 * while size, containsAll, containsAny and toString work only through cardinality, contains and
 * toArray.
 */
package de.obvetec.util;

public abstract class AbstractIntSet implements IntSet
{

    /**
     * Starts true; after setModifiable(false) every assertModifiable call throws
     * UnsupportedOperationException until the flag is set true again.
     */
    private boolean modifiable = true;

    /**
     * Protected so subclasses can read it; this class only switches it in startOrBuffer and
     * endOrBuffer.
     */
    protected boolean orBufferActive = false;

    public void setModifiable(boolean modifiable)
    {
        this.modifiable = modifiable;
    }

    protected void assertModifiable()
    {
        if (!modifiable)
        {
            throw new UnsupportedOperationException("Modification on this IntSet is not alloed.");
        }
    }

    public void startOrBuffer()
    {
        orBufferActive = true;
    }

    public void endOrBuffer()
    {
        orBufferActive = false;
    }

    public final void or(IntSet setB)
    {
        // Exact class comparison rather than instanceof: a subclass of this set's class does not
        // count as the same class, so it goes to the static method instead.
        if (setB.getClass() == this.getClass())
        {
            optimizedOr(setB);
        }
        else
        {
            or(this, setB);
        }
    }

    protected abstract void optimizedOr(IntSet setB);

    public void add(IntSet intSet)
    {
        // Same as or(IntSet), including its class-based dispatch.
        or(intSet);
    }

    public final void and(IntSet setB)
    {
        if (setB.getClass() == this.getClass())
        {
            optimizedAnd(setB);
        }
        else
        {
            and(this, setB);
        }
    }

    protected abstract void optimizedAnd(IntSet setB);

    public final void andNot(IntSet setB)
    {
        if (setB.getClass() == this.getClass())
        {
            optimizedAndNot(setB);
        }
        else
        {
            andNot(this, setB);
        }

    }

    protected abstract void optimizedAndNot(IntSet setB);

    public final void xor(IntSet setB)
    {
        if (setB.getClass() == this.getClass())
        {
            optimizedXor(setB);
        }
        else
        {
            xor(this, setB);
        }
    }

    protected abstract void optimizedXor(IntSet setB);

    /**
     * @see IntSet#size()
     */
    public int size()
    {
        return cardinality();
    }

    @Override
    public int hashCode()
    {
        // Equal sets have equal cardinality, so this agrees with equals; it is coarse, as {1, 2,
        // 3} and {7, 8, 9} both hash to 3.
        return cardinality();
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;
        if (obj == this) {
            result = true;
        }
        else if (obj instanceof IntSet) {
            IntSet set = (IntSet) obj;
            // Different cardinalities rule out equality without walking any elements.
            if (set.cardinality() == cardinality())
            {
                if (set.getClass() == this.getClass())
                {
                    result = optimizedEquals(set);
                }
                else
                {
                    // With equal cardinality, every element of the other set being contained here
                    // means both hold the same elements.
                    result = containsAll(set);
                }
            }
        }
        return result;
    }

    /**
     * Package-private and abstract, so only subclasses in this package can implement it.
     */
    abstract boolean optimizedEquals(IntSet obj);

    /**
     * @see IntSet#containsAll(de.obvetec.util.IntSet)
     */
    public boolean containsAll(IntSet set)
    {
        // An empty argument set yields true.
        int[] values = set.toArray();
        for (int value : values)
        {
            if (!contains(value))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @see IntSet#containsAny(de.obvetec.util.IntSet)
     */
    public boolean containsAny(IntSet set)
    {
        // An empty argument set yields false.
        int[] values = set.toArray();
        for (int value : values)
        {
            if (contains(value))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes an or (Vereinigung) of both given sets and store the result into
     * <code>intArraySet</code>.
     */
    protected static void or(IntSet intArraySet, IntSet setB)
    {
        throw new UnsupportedOperationException("or for different IntSet implementations is not yet supported");
    }

    /**
     * Makes an exclusive or (Vereinigung, mindestens eines der beiden Elemente
     * aber nicht beide) of both given sets and store the result into
     * <code>intArraySet</code>.
     */
    protected static void xor(IntSet intArraySet, IntSet setB)
    {
        throw new UnsupportedOperationException("xor for different IntSet implementations is not yet supported");
    }

    /**
     * Makes an and (Schnittmenge) of both given sets and store the result into
     * <code>intArraySet</code>.
     */
    protected static void and(IntSet intArraySet, IntSet setB)
    {
        throw new UnsupportedOperationException("and for different IntSet implementations is not yet supported");
    }

    /**
     * Makes an and not ( A - B ) of both given sets and store the result into
     * <code>intArraySet</code>.
     */
    protected static void andNot(IntSet intArraySet, IntSet setB)
    {
        throw new UnsupportedOperationException("andNot for different IntSet implementations is not yet supported");
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer("(");
        // Elements appear in toArray order, so a set whose toArray returns 1, 5, 9 prints as (1,
        // 5, 9), and an empty set prints as ().
        int[] intArray = toArray();
        for (int i = 0; i < intArray.length; i++)
        {

            if (i > 0)
            {
                buffer.append(", "); //$NON-NLS-1$
            }
            buffer.append(intArray[i]);
        }
        buffer.append(')');
        return buffer.toString();
    }

    /**
     * Redeclared public and abstract, so every concrete subclass must supply a public clone.
     */
    @Override
    public abstract Object clone();

}
