// Stand-in for the ad library's ad request and its builder, under the names that Main calls.
// It carries nothing and calls nothing outside.
package x;

public class e_2 {

    // ---------------------------------------------------------------------------------------------
    // The request's builder
    public static class a_2 {

        // Build the request
        public e_2 c() {
            return new e_2();
        }
    }
}
