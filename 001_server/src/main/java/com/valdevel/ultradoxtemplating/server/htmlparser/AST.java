package com.valdevel.ultradoxtemplating.server.htmlparser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * The AST class that defines the schema for the abstract 
 * syntax tree for an HTML document, as read from the
 * document stream. 
 * <p>
 * The tree contains these kinds of nodes:
 * <ol>
 * <li> nil - a node without token, used as the document root
 * <li> start tag - a HTML start tag with multiple children
 * including 1 optional content, and optional attributes
 * <li> end tag, empty tag and text nodes
 * </ol>
 * 
 */
public class AST {

    private HTMLToken token;
    
    private Object annotation;
    
    /**
     * The links form a first-child/next-sibling tree. down points only to the leftmost child,
     * further children are reached through right, and each child's up points to the parent. left
     * is null on the leftmost child and right is null on the rightmost.
     */
    private AST up;
    
    private AST down;    
	
	private AST left;
	
	private AST right;
	
	/**
	 * isNil already returns true for a null token. The override keeps it true even after setType
	 * gives this shared instance a token.
	 */
	public final static AST NilAST = new AST() {
		@Override
		public boolean isNil() {
			return true;
		}
	};
		
	
	/**
	 * The basic constructor.
	 * @param token The symbol that will be associated with 
	 * this AST node.
	 */
	public AST(HTMLToken token) {
		this.token = token;
	}
	

	/**
	 * The default constructor, initializing the token to null
	 */
	public AST() {
		// nothing todo in default constructor		
	}
	
	public HTMLToken getToken() {
		return this.token;
	}
	
	/**
	 * Copies only the token and the annotation. The copy has no links or children and shares the
	 * same token object, so changes to the token show in both nodes.
	 */
	public AST dup() {
		AST result = new AST(this.getToken());
		result.setAnnotation(this.annotation);
		return result;
	}
	
	/**
	 * Return path to hierarchy root 
	 * @return The nodes from this node up to, but excluding, a nil root.
	 */
	public List<AST> pathUp() {
		AST root = this;
		List<AST> path = new ArrayList<AST>();
		// The start node is always included, even when it is nil itself. The walk stops at a null
		// parent or before a nil root, so a text node under p under a nil root gives [text, p].
		do {
			path.add(root);
			root = root.up();			
		} 
		while (root != null && !root.isNil());
		return path;
	}
	
	/**
	 * Return path to hierarchy root ordered downwards
	 * @return The nodes of {@link #pathUp()} in reverse order.
	 */
	public List<AST> pathDown() {
		List<AST> pathDown = pathUp();
		// Reversing in place is fine because pathUp returns a new list.
		Collections.reverse(pathDown);
		return pathDown;
	}

		
	/*
	 * Accessors 
	 */
		
	/**
	 * Changes the symbol reference.
	 * @param t The new symbol that will be referenced by this node.
	 */
	public void setToken( HTMLToken t ) {
		this.token = t;
	}
	
	/**
	 * Search upwards, starting with this node.
	 * @param sym The symbol that this node is compared with.
	 * @return Returns the first matching node, or null if none matches.
	 */
	public AST up( HTMLToken sym ) {
		// A null type or text in sym matches anything. The search includes this node and recurses
		// once per ancestor.
		if( ( sym.getType()!=null && getType()!=sym.getType() ) || 
			( sym.getText()!=null && !sym.getText().equals(getText())) ) {
			if( this.up != null ) 
				return up.up( sym );
			else {
				return null;
			}
		} else {
				return this;
		}
	}
		
	/**
	 * The upwards pointer.
	 * @return Returns the pointer to the parent node in a tree hierarchy.
	 */
	public AST up() {
		return up;
	}
	
	/**
	 * The downwards pointer.
	 * @return Returns the down pointer to a child node in a hierarchy.
	 */
	public AST down() {
		return down;
	}
	
	/**
	 * The sibling pointer to the left.
	 * @return Returns the left pointer to a sibling node in a hierarchy.
	 */
	public AST left() {
		return left;
	}
	
	/**
	 * The sibling pointer to the right.
	 * @return Returns the right pointer to a sibling node in a hierarchy.
	 */
	public AST right() {
		return right;
	}

	/**
	 * Searches for a particular AST node residing under the current AST node.
	 * @param sym The symbol that should be found.
	 * @return The found AST object or null of no capable object has been found.
	 */
	public AST child( HTMLToken sym ) {
		Iterable<AST> children = children();
		for (AST a : children ) {
			if( ( sym.getType()==null || a.getType()==sym.getType() ) && 
				( sym.getText()==null || (sym.getText().equals(a.getText()) ))) {
				return a;
			}
		}

		return null;
	}
	
	/**
	 * Searches for a particular AST node with a given type residing under the current AST node.
	 * @param type The node type to search.
	 * @return The found AST object or null of no capable object has been found.
	 */
	public AST child( HTMLType type ) {
		Iterable<AST> children = children();
		for (AST a : children ) {
			// A null type matches only nodes without a token, since getType returns null for them.
			if( a.getType()==type ) {
				return a;
			}
		}

		return null;
	}	
	
	/**
	 * Searches for a particular AST node with a given type residing under the current AST node.
	 * @param type The node type to search, may be null to match all
	 * @param text The text to search for, may be null to match all
	 * @return The found AST object or null of no capable object has been found.
	 */
	public AST child( HTMLType type, String text ) {
		Iterable<AST> children = children();
		for (AST a : children ) {
			if( ( type==null || a.getType()==type ) && 
				( text==null || (text.equals(a.getText()) ))) {
				return a;
			}
		}

		return null;
	}
		
	
	/**
	 * Collects the child nodes of the given type.
	 * @param type The node type to search, may be null to match all
	 * @return The matching child nodes.
	 */
	public Iterable<AST> children( HTMLType type ) {
		return children(type, null);
	}
	
	/**
	 * Collects the child nodes of the given type and text.
	 * @param type The node type to search, may be null to match all
	 * @param text The text to search for, may be null to match all
	 * @return The matching child nodes.
	 */
	public Iterable<AST> children( HTMLType type, String text ) {
	    List<AST> result = new ArrayList<AST>();
	    Iterable<AST> children = children();
		for (AST a : children ) {
			if( ( type==null || a.getType()==type ) && 
				( text==null || (text.equals(a.getText()) ))) {
				result.add( a );
			}
		}

		return result;
	}
	
	/**
	 * Determines if there is a parent with the given properties.
	 * @param type The type that the parent should have, may be null to match all.
	 * @param text The text that the parent should have, may be null to match all.
	 * @param restricted If false the whole hierarchy can be 
	 * examined. Otherwise, the method exits without a result immediately if
	 * no match occurs in the direct parent level.
	 * @return True when a parent relationship has been established; false otherwise.
	 */
	public boolean isInContext( HTMLType type, String text, boolean restricted ) {
		return isInContext( new Comparable<AST>() {
			@Override
			public int compareTo(AST candidate) {
				if( ( type==null || candidate.getType() == type) && 
					(text==null || (text.equals(candidate.getText())))) {
					return 0;
				} else {
					return -1;
				}
			}}, restricted);
	}
	
	/**
	 * Determines if there is a parent with the given properties.
	 * @param comparator Returns 0 for a matching parent.  
	 * @param restricted If false the whole hierarchy can be 
	 * examined. Otherwise, the method exits without a result immediately if
	 * no match occurs in the direct parent level.
	 * @return True when a parent relationship has been established; false otherwise.
	 */
	public boolean isInContext( Comparable<AST> comparator, boolean restricted ) {
		// direct match succeeded
	    if (up != null && comparator.compareTo(up) == 0 ) {
			return true;
		}

		// indirect context search
	    if ( !restricted && this.up != null ) {
			// This node itself is never tested. With restricted set, only the direct parent
			// counts.
			return this.up.isInContext( comparator, false);
		    
		} else 
			return false;
	}	
	
	/**
	 * Checks if this node has at least one child.
	 * @return True if this node has children.
	 */
	public boolean hasChildren() {
		return down!=null;	
	}


	
	/**
	 * Returns a list with all child nodes attached to this node in a left-to-right order.
	 * @return A new list with the child nodes.
	 */
	public Iterable<AST> children() {
	    List<AST> target = new ArrayList<AST>();
		AST child = down;
		while( child!=null ) {
			target.add(child);
			child = child.right;
		}
		return target;
	}

	
	/**
	 * Cuts the sub-tree at the current position out of its parent and siblings.
	 */
	public void unlink() {
		if( this.left!=null ) this.left.right = this.right;
		if( this.right!=null ) this.right.left = this.left;
		// The parent's down moves to the next sibling only when this is the leftmost child. The
		// node keeps its own children, so the whole subtree is detached.
		if( this.up!=null && this.up.down==this ) this.up.down = this.right;
		this.up = null;
		this.left = null;
		this.right = null;			
	}
	

	/**
	 * Replaces the current AST node with a new element.
	 * @param ast An AST that will replace the current sub-tree.
	 * The new AST is transferred into a completely new context while the
	 * old context gets unlinked to it.
	 */
	public void replace( AST ast ) {
		// make sure that an old relationship is completely removed
		ast.unlink();
		
		// add the new relationship at exactly the positions
		// as the old AST element was pointing to
		if( this.left!=null ) {
			this.left.right = ast;
			ast.left = this.left;
		}
		if( this.right!=null ) {
			this.right.left = ast;
			ast.right = this.right;
		}
		// The parent's down changes only if this was the leftmost child. Both this and ast keep
		// their own children.
		if( this.up!=null && this.up.down==this ) this.up.down = ast;
		ast.up = this.up;
		
		// make the current sub-tree to a dead structure (e.g. gc can handle it)
		this.up = null;
		this.left = null;
		this.right = null;	
	}



	/**
	 * Inserts an AST at the left of this current position.
	 * @param leftAST The node to insert.
	 */
	public void insertLeft( AST leftAST ) {
		// make sure no root node points to the leftAST, 
		leftAST.unlink();
		// the old left node might have had a parent
		// with a direct pointer to this AST element
		AST formerLeft = this.left;

		this.left = leftAST;
		leftAST.right = this;
		leftAST.left = formerLeft;
		// now get the parent relation to the new node
		if( formerLeft!=null ) { 
			formerLeft.right = leftAST;
		} else {
			// When this is the leftmost child, the parent's down must move to the new node. This
			// branch requires a parent.
			this.up.down = leftAST;
		}
		leftAST.up = this.up;
	}
	
	/**
	 * Inserts an AST at the right of this current position.
	 * @param rightAST The node to insert.
	 */
	public void insertRight( AST rightAST ) {
		// make sure no root node points to the rightAST, 
		rightAST.unlink();
		AST oldRight = this.right;

		this.right = rightAST;
		rightAST.left = this;
		rightAST.right = oldRight;
		// now change the left relation ship of the former right
		// node to the added right element.
		if( oldRight!=null ) { 
			oldRight.left = rightAST;
		} 
		// The new node can never be leftmost, so the parent's down stays unchanged.
		rightAST.up = this.up;
	}

	/**
	 * Add a child to this node. No removal happens in a potential original parent node.
	 * The child is just added the this node.
	 * @param token The token of the child node that shall be added
	 */
	public void addChild(HTMLToken token) {
		AST newChild = new AST(token);
		
			addChild(newChild);
	}
	
	/**
	 * Add a child to this node. No removal happens in a potential original parent node.
	 * The child is just added the this node.
	 * @param newChild The child node that shall be added
	 */
	public void addChild(AST newChild) {
		// Only newChild's up is set, and its right chain is kept. Adding the first node of a
		// sibling list therefore attaches the whole list, while the later nodes keep their old up.
		// Nothing is removed from a previous parent, and each call walks the whole child list to
		// find its end.
		newChild.up = this;
		if( down != null ) {
			AST rightMostSibling = down.rightMost(); 
			newChild.left = rightMostSibling;
			rightMostSibling.right = newChild;	
		} else {
			down = newChild;
		}
	}	
	
	/**
	 * Follows the right pointers to find the rightmost sibling element.
	 * @return The rightmost node element beginning from the current position.
	 */
	public AST rightMost() {
		AST idx = this;
		while( idx.right != null ) idx = idx.right;
		return idx;
	}	
	
	/**
	 * Creates a representative string for visual inspection of the AST structure
	 * and its relationship.
	 * @return A descriptive multi-line String.
	 */
	public String toStringTree() {
	    Iterable<AST> children = children();
		// A leaf prints as its plain string without parentheses, and a nil root adds no wrapper
		// around its children.
		if ( !children.iterator().hasNext() ) {
			return toString();
		}
		
		StringBuffer buf = new StringBuffer();
		if ( !isNil() ) {
			buf.append("(");
			buf.append(toString());
			buf.append(' ');
		}
		Iterator<AST> i = children.iterator();
		while (i.hasNext()) {
			AST t = i.next();
			buf.append(t.toStringTree());
			if ( i.hasNext() ) {
				buf.append(' ');
			}
		}
		
		if ( !isNil() ) {
			buf.append(")\n");
		}
		return buf.toString();
	}


	/**
	 * Return a representative string including the node symbol information of this node.
	 */
	@Override
	public String toString() {
		// Checked first because the remaining branches need a token.
		if( this.isNil() ) return "nil"; 
				
		if (token.isStartTag() ) {
			return "<"+token.getText()+">";
		}
		
		if (token.isEndTag() ) {
			return "</"+token.getText()+">";
		}		
		
		if (token.isEmptyTag() ) {
			return "<"+token.getText()+"/>";
		}
		
		return token.getText();
	}

	/**
	 * Defines if this is a nil element thats lacks a symbol token.
	 * @return True, if this is a nil element; false otherwise.
	 */
    public boolean isNil() {
        return token==null;
    }
	
	
	/*
	 * Convenience methods that delegate calls to the embedded symbol.
	 */
	
    public void setType( HTMLType s ) {
		// On a nil node this creates a token, so the node stops being nil, except for NilAST.
		if( token!=null ) {
			token.setType(s);
		} else {
			token = new HTMLToken(s);
		}
    }

    public void setText( String text ) {
		// Silently ignored on a nil node.
		if( token!=null ) {
			token.setText(text);
		}
    }
	
	public HTMLType getType() {
		if( token!=null ) 
			return token.getType();
		else 
			return null;
	}

	public String getText() {
		if( token!=null ) 
			return token.getText();
		else
			return null;
	}
		
	/**
	 * Assigns an annotation object to the current node. The object 
	 * can be of any type and acts as a storage container in particular 
	 * for AST transformation. 
	 * @param an The object that is attached to the current node.
	 */
	public void setAnnotation( Object an ) {
		this.annotation = an;
	}
	/**
	 * Returns the annotation attached to this node.
	 * @return A previously set annotation object.
	 */
	public Object getAnnotation() {
		return annotation;
	}

    /**
     * Accept a visitor and traverse the subtree starting with this AST.
     * 
     * @param visitor The visitor to call.
     */
    public void accept(Visitor visitor) {
        accept(visitor, false);
    }
    
    /**
     * Accept a visitor and traverse the subtree starting with this AST.
     * 
     * @param visitor The visitor to call.
     * @param htmlFlowIn if true, no end event is generated for this start tag
     */
    public void accept(Visitor visitor, boolean htmlFlowIn) {
        // The text check comes first and the nil check comes before any getToken call, because a
        // nil node has no token.
        if (this.getType() == HTMLType.TEXT) {
            visitor.visitText(this);
        } else if (this.isNil()) {
            AST tmp = this.down;
            while (tmp != null) {
                tmp.accept(visitor);
                tmp = tmp.right;
            }
        } else if (this.getToken().isStartTag() || this.getToken().isEmptyTag()) {
            // visit attributes
            AST attributesNode = this.child(HTMLType.ATTRIBUTES);
            Iterable<AST> attributes;
            if ( attributesNode != null) {
                attributes = attributesNode.children();
            } else {
                attributes = Collections.emptyList();
            }
            visitor.visitStart(this, attributes);
            for (AST att : attributes) {
                visitor.visitAttribute(att);
            }
            
        
            // Content children are visited after the attributes, so a visitor sees start,
            // attributes, children and end in document order.
            AST content = this.child(HTMLType.CONTENT);
            if (content != null) {
                Iterable<AST> children = content.children();
                for (AST child : children) {
                    child.accept(visitor);
                }
            }
            // No end event is sent for flow-in calls, empty tags, or void element names such as br
            // or img. Nested children are always visited with htmlFlowIn false.
            if (!htmlFlowIn && !this.getToken().isEmptyTag() && !HTMLParser.isEmpty(this.getToken().getText())) {
                visitor.visitEnd(this);
            }
        } else if (this.getToken().isEndTag()) {
            visitor.visitEnd(this);            
        }
    }
   
}
