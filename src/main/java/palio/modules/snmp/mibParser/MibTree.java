/*
 * Builds a MIB name tree from a list of MIB source texts and answers name lookups on it. Each text
 * is parsed with PalioLexerForAST and PalioParserForAST. matchList then appends MibItem entries to
 * one shared list, so a parent named in one text resolves against items from earlier texts. A
 * parent not yet defined becomes a ROOT placeholder that a later definition of that name adopts.
 * checkRoots marks the tree complete when exactly one ROOT remains, and getRoot and getUid walk
 * parent links upward.
 */
package palio.modules.snmp.mibParser;

import java.util.ArrayList;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;

public class MibTree {
	private ArrayList<MibItem> mibTree;          //kolekcja miba
	private ArrayList<MibItem> root;             // kolekcja korzeni
	private boolean complete=false;         // flaga czy mib jest zamkniety
	
	public MibTree (ArrayList<String> lexer){
		this.setMibTree(new ArrayList<MibItem>());
		this.setRoot(new ArrayList<MibItem>());
		createMibTree(lexer);
	}
	
	
	private void createMibTree(ArrayList<String> lexer){
		for(int i=0; i<lexer.size(); i++){
			String input= lexer.get(i);
			ANTLRStringStream stringStream = new ANTLRStringStream(input);
			PalioLexerForAST lexerForMib = new PalioLexerForAST(stringStream);
			CommonTokenStream tokenStream = new CommonTokenStream(lexerForMib);
			PalioParserForAST parserForMib = new PalioParserForAST(tokenStream);
			PalioParserForAST.allRules_return allRules = null;
			try {
				allRules = parserForMib.allRules();
			} catch (RecognitionException e) {
				// A parse error in any text aborts construction as IllegalArgumentException, so no
				// partial tree is returned.
				throw new IllegalArgumentException("PARSER: not recognized character", e);
			}
			CommonTree mainAST = (CommonTree) allRules.getTree();
			matchList(mainAST);
			
		}
		checkRoots();
	}
	
	/**
	 * Runs once after all texts; two top parents "iso" and "org" that are never defined leave two
	 * ROOT items, so complete stays false.
	 */
	private void checkRoots(){
		for(int i=0;i<mibTree.size();i++){
			if((mibTree.get(i)).getType()==MibType.ROOT)
				getRoot().add(getMibTree().get(i));
		}
		if(getRoot().size()==1)
			setComplete(true);
	}
	
	private void matchList(CommonTree ast){
		int i;
		MibItem parent=null;
		MibItem child=null;
		Boolean flag=false;
		String name;
		String access;
		String syntax;
		String parentName;
		String description;
		String status;
		int uid;
		// Reads NAME_NODE children as name, parent name and number, and leaf children as name,
		// description, syntax, access, status, parent name and number, all by child position.
		for(i=0;i<ast.getChildCount()-1;i++){		 
	    if((ast.getChild(i).getText().equals(new String("NAME_NODE")))){
	    	name=ast.getChild(i).getChild(0).getText();
	    	uid=Integer.parseInt(ast.getChild(i).getChild(2).getText());
	  		parentName=ast.getChild(i).getChild(1).getText();
	    	// A parentless item of this name is adopted and retyped NODE; the same name with a
	    	// parent and a different number prints a message and ends processing of this text.
	    	for(MibItem item: getMibTree()){
				if(name.equals(item.getMibName())){
			 		if(item.getParent()==null){
						item.setUid(uid);
				    	item.setType(MibType.NODE);
				    	flag=true;
						child=item;
			 		}
			 		else
			 			if(item.getUid()!=uid){
			 				System.out.println("blad - redefinicja noda");
			 				return;
			 			}
			 		break;  
				}
	    	}
			// Takes the first item bearing the parent's name, or appends a ROOT placeholder, so a
			// child may come before its parent.
			for(MibItem item: getMibTree()){
				if(parentName.equals(item.getMibName())){
					parent=item;
					break;
				}
			}
			if(parent==null){
				parent = new MibItem(MibType.ROOT,parentName);
				getMibTree().add(parent);	
			}
			if(!flag){
				getMibTree().add(new MibItem(MibType.NODE, name, uid, parent));
			}else
				child.setParent(parent);
			flag=false; 
			parent=null;
			child=null;
	    }
	    if((ast.getChild(i).getText().equals(new String("NAME_NODE_LEAF")))||(ast.getChild(i).getText().equals(new String("NAME_LEAF")))){
		 	name=ast.getChild(i).getChild(0).getText();
		 	description=ast.getChild(i).getChild(1).getText();
		 	syntax=ast.getChild(i).getChild(2).getText();
		 	access=ast.getChild(i).getChild(3).getText();
		 	status=ast.getChild(i).getChild(4).getText();
		 	uid=Integer.parseInt(ast.getChild(i).getChild(6).getText());
		 	parentName=ast.getChild(i).getChild(5).getText();
		 	for(MibItem item: getMibTree()){
				// An adopted placeholder gets the leaf's number and type only; its description,
				// syntax, access and status stay unset.
				if(name.equals(item.getMibName())&&item.getParent()==null){      
				    item.setUid(uid);
				    if((ast.getChild(i).getText().equals(new String("NAME_NODE_LEAF")))){
				    	item.setType(MibType.NODE_LEAF);
				    }
				    else
				    	item.setType(MibType.LEAF);
					flag=true;
					child=item;
					break;
				}
		 	}
		 	for(MibItem item: getMibTree()){
				if(parentName.equals(item.getMibName())){
					parent=item;
					break;
				}
			}
			if(parent==null){
				parent = new MibItem(MibType.ROOT,parentName);
				getMibTree().add(parent);	
			}
			if(!flag){
				if((ast.getChild(i).getText().equals(new String("NAME_NODE_LEAF")))){
					getMibTree().add(new MibItem(MibType.NODE_LEAF, name, description, syntax, access, status, uid, parent));
				}else
					getMibTree().add(new MibItem(MibType.LEAF, name, description, syntax, access, status, uid, parent));
			}else
				child.setParent(parent);
			flag=false;
			parent=null;
			child=null;
		}
    }
	}
	
	/**
	 * Scans from the end without stopping, so the earliest item with that name wins; returns its
	 * topmost ancestor's name.
	 */
	public String getRoot(String name){
		MibItem root=null;
		// An unknown name gives null.
		for(int i=getMibTree().size()-1;i>=0;i--){
			if(getMibTree().get(i).getMibName().equals(name)){
				root=getMibTree().get(i);
				while(root.getParent()!=null){
					root=root.getParent();  
				}
			}	
		}
		return root==null ? null : root.getMibName();
	}
	
	/**
	 * Takes the latest item with that name and prepends each number while walking up, leaving out
	 * the topmost item; "x" (3) under "y" (1) under root "r" gives ".1.3".
	 */
	public String getUid(String name){
		MibItem item=null;
		String uid=null;
		for(int i=getMibTree().size()-1;i>=0;i--){
			if(getMibTree().get(i).getMibName().equals(name)){
				item=getMibTree().get(i);
				uid="";               
				while(item.getParent()!=null){
					uid="."+item.getUid()+uid;
					item=item.getParent();    
				}   
				break;
			}
		}
		if(uid==null){
			System.out.println("Nie ma miba o nazwie: "+name);
			return null;
		}
		return uid;
	}
	
	public void setMibTree(ArrayList<MibItem> mibTree) {
		this.mibTree = mibTree;
	}


	public ArrayList<MibItem> getMibTree() {
		return mibTree;
	}


	public void setComplete(boolean complete) {
		this.complete = complete;
	}


	public boolean isComplete() {
		return complete;
	}


	public void setRoot(ArrayList<MibItem> root) {
		this.root = root;
	}


	public ArrayList<MibItem> getRoot() {
		return root;
	}
	
}
