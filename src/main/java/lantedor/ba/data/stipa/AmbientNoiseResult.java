/*
 * Holds seven band values with a label and an enabled flag. Clone copies the array element by
 * element, so changing the copy's Values leaves the original untouched.
 */
package lantedor.ba.data.stipa;

public class AmbientNoiseResult{

    public double[] Values;
    public String label;
    public boolean enabled;

    public AmbientNoiseResult() {
        Values = new double[7];
        label = "";
        enabled = true;
    }

    public AmbientNoiseResult Clone() {
        AmbientNoiseResult temp = new AmbientNoiseResult();
        temp.enabled = this.enabled;
        temp.label = this.label;
        for(int i=0;i<7;i++)
        temp.Values[i] = this.Values[i];
        return temp;
    }
}
