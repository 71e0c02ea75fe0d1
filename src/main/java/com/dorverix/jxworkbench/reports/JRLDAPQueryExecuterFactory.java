/*
 * Lets JasperReports build LDAP query executers for a report's dataset. It declares five string
 * built-in parameters and accepts only String-typed query parameters.
 */
package com.dorverix.jxworkbench.reports;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.AbstractQueryExecuterFactory;
import net.sf.jasperreports.engine.query.JRQueryExecuter;

public class JRLDAPQueryExecuterFactory extends AbstractQueryExecuterFactory
{


    public Object[] getBuiltinParameters()
    {
        return new Object[]{  // not sure what goes here, or how this maps to query....
                    "today", String.class,
                    "prior_day", String.class,
                    "prior_week", String.class,
                    "prior_month", String.class,
                    "prior_year", String.class
                    };
    }

    /**
     * Each call builds a fresh executer. Its constructor parses the dataset query at once, using
     * the static broker, DN and filter defaults shared by all executers.
     */
    public JRQueryExecuter createQueryExecuter(JasperReportsContext jasperReportsContext, JRDataset jrDataset, Map<String, ? extends JRValueParameter> parametersMap) throws JRException
    {
        return new JRLDAPQueryExecuter(jasperReportsContext, jrDataset, parametersMap);
    }

    public boolean supportsQueryParameterType(String type)
    {
        // Only the exact class name matches, so for example "java.lang.Integer" gives false.
        if (type.equals("java.lang.String"))
        {
            return true;  // we only handle strings
        }
        else return false;
    }
}
