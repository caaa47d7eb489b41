/*
 * Callback that receives the full path built as directory, slash and chosen file name.
 */
package lantedor.ba.explore;

public interface IFileExploreReturn {
	public void Path(String fullPath);
}
