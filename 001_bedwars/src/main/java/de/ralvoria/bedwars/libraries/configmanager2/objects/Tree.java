package de.ralvoria.bedwars.libraries.configmanager2.objects;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

/**
 * A named group of entries in a config file; trees nest. The name may be empty and may repeat
 * among the children of a tree. A new tree isn't part of its parent until it is added with
 * {@link TreeBase#addChild(Config)}.
 *
 * @param <P> the type of the parent tree
 */
public class Tree<P extends Tree<?>> extends TreeBase {

	/**
	 * Only a P is accepted as parent, which is what lets getParent cast back to P.
	 */
	public Tree(String name, @Nullable P parent) {
		super(name, parent);
	}

	@SuppressWarnings("unchecked")
	@Override
	public @Nullable P getParent() {
		// Unchecked, but it holds: the stored parent came in through the constructor as a P.
		return (P) super.getParent();
	}
}
