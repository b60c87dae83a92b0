/**
 * Stand-in for the operator's billing SDK, which can't be had here. It only answers: every
 * product is unpaid and every purchase is refused, until a test's own call to setPaid says
 * otherwise. No part of the game calls setPaid.
 */
public final class Billing
{
    private boolean paid;

    /**
     * For tests only.
     */
    public void setPaid(boolean paid)
    {
        this.paid = paid;
    }

    public boolean isActive()
    {
        return paid;
    }

    /**
     * Asks the operator to charge for the product: true if it was paid.
     */
    public boolean purchase()
    {
        return paid;
    }
}
