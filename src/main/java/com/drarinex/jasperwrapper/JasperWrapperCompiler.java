/*
 * Records where each JSP and its generated artifacts live whenever Jasper sets this JDT compiler
 * up for a JSP. The paths go into JasperWrapper's static collections: the JSP's real path keyed by
 * its JSP name, plus its real path, servlet source, class file and a derived .dom name.
 */
package com.drarinex.jasperwrapper;

import org.apache.jasper.JspCompilationContext;
import org.apache.jasper.compiler.JDTCompiler;
import org.apache.jasper.servlet.JspServletWrapper;

public class JasperWrapperCompiler extends JDTCompiler {

    @Override
    public void init(JspCompilationContext ctxt, JspServletWrapper jsw) {
        // The parent's setup runs before any paths are recorded.
        super.init(ctxt, jsw);
        JasperWrapper.jspFileNamesMap.put(ctxt.getJspFile(), ctxt.getRealPath(ctxt.getJspFile()));
        JasperWrapper.lastJspPaths.add(ctxt.getRealPath(ctxt.getJspFile()));
        JasperWrapper.lastGeneratedJavaServletFiles.add(ctxt.getServletJavaFileName());
        JasperWrapper.lastGeneratedClassFiles.add(ctxt.getClassFileName());
        // Apache Jasper writes no DOM servlet: name where it would stand (.java -> .dom)
        JasperWrapper.lastGeneratedDomServletFiles.add(ctxt.getServletJavaFileName().replaceFirst("\\.java$", "") + ".dom");
    }


}
